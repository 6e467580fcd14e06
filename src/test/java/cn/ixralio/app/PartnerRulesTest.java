/*
 * Checks the partner rules through MainActivity. The home strip is rendered from a member list set
 * directly, and a flag restricts which partners appear. A per-viewer grant change leaves a
 * category partly on. A change sent with a stale revision is refused and the page shows the
 * server's state.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the partner job rests on: the home strip's first six, mixed global grants, a refused change. */
@RunWith(RobolectricTestRunner.class)
public class PartnerRulesTest {
    /**
     * Six members, none flagged: the strip counts six people, the user and the first five
     * partners, so 伙伴5 appears and 伙伴6 does not.
     */
    @Test public void homeStripShowsFirstSixUnlessFlagged() throws Exception {
        MainActivity activity = Harness.home("六人");
        JSONArray members = new JSONArray();
        for (int i = 1; i <= 6; i++) members.put(MainActivity.obj("id", "x" + i, "name", "伙伴" + i));
        // The member list is set on the activity without any server call; go("home") renders it
        // again.
        activity.members = members;
        activity.go("home");
        assertNotNull(Harness.find(activity, "我和伙伴 · 6 人"));
        assertNotNull(Harness.find(activity, "伙伴5"));
        assertNull(Harness.find(activity, "伙伴6"));
        // Once any member carries the home flag, only flagged members join the user: 伙伴6 plus the
        // user gives 2.
        members.getJSONObject(5).put("home", true);
        activity.go("home");
        assertNotNull(Harness.find(activity, "我和伙伴 · 2 人"));
        assertNotNull(Harness.find(activity, "伙伴6"));
        assertNull(Harness.find(activity, "伙伴1"));
    }

    @Test public void mixedGrantsAndARefusedChange() throws Exception {
        MainActivity activity = Harness.home("混合");
        // The cookie is a second stub session for the same user, used below as the other device.
        String me = activity.user.getString("id"), cookie = Harness.stub().signIn(me);
        for (String name : new String[]{"丙", "丁"}) {
            JSONObject other = Harness.account(name, "password-3");
            // Two partners are added, so each category has one switch per viewer plus the global
            // one.
            activity.api.call("/api/members/add", "POST", MainActivity.obj("code", other.getString("code")));
        }
        Harness.click(activity, "详情 ›");
        // Turning weight off for the first viewer only leaves the category partly on.
        PartnerTest.toggle(activity, "体重", false);
        assertNotNull(Harness.find(activity, "体重 · 部分开启"));
        // Another device changes a grant, so this page's revision is old: the change is refused and the page shows the server's state.
        String viewer = activity.partners.permissions.getJSONArray("viewers").getJSONObject(1).getString("id");
        Harness.call(cookie, "POST", "/api/sharing", MainActivity.obj("scope", "friend", "category", "meals", "enabled", false, "viewerId", viewer, "revision", 1, "requestId", "other-device"));
        // The page still holds the older revision, so this global change is refused.
        PartnerTest.toggle(activity, "每日照片", true);
        assertEquals("权限已在其他设备修改，已为你刷新", activity.status.getText().toString());
        // Each label's switches are found in layout order: two viewer switches, then the global
        // one last, as toggle assumes. Index 2 for photos is the global switch, still off; index 1
        // for meals is the second viewer's switch, now off as the other device set it.
        assertFalse(PartnerTest.switches(activity.host, "每日照片", new java.util.ArrayList<>()).get(2).isChecked());
        assertFalse(PartnerTest.switches(activity.host, "饮食", new java.util.ArrayList<>()).get(1).isChecked());
        assertNotNull(Harness.find(activity, "饮食 · 部分开启"));
    }
}
