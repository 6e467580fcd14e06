/*
 * Covers partners from both sides: one account acting through MainActivity, the other through
 * direct stub calls with its own cookie. The test adds a partner by identity code and views their
 * records. It toggles the partner's place on the home strip and changes per-partner grants,
 * checking what the partner can then read. It removes the partner, which blocks re-adding until
 * restored, and checks that the view falls back to the user's own records when the partner removes
 * them.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Partners by identity code, the home strip, permissions, removal and restoring. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    /**
     * Posts a weight record for today at 07:10 as the cookie's account, with revision 0 and a
     * fresh request id, and returns the stub's JSON reply.
     */
    static JSONObject weigh(String cookie, String value) throws Exception {
        return Harness.call(cookie, "POST", "/api/records", MainActivity.obj("kind", "weight", "date", JournalData.today(), "time", "07:10", "value", value, "revision", 0, "requestId", MainActivity.requestId()));
    }

    /**
     * Depth-first walk that collects every Switch whose text equals the label, in layout order.
     * The same list is filled and returned, so callers pass a new empty list.
     */
    static List<Switch> switches(View view, String text, List<Switch> found) {
        if (view instanceof Switch && ((Switch) view).getText().toString().equals(text)) found.add((Switch) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) switches(((ViewGroup) view).getChildAt(i), text, found);
        return found;
    }

    /**
     * Clicks the first matching switch for a per-partner grant, or the last for the global one,
     * then settles so the change is sent. Returns the switch so callers can check its state. With
     * no match, get throws.
     */
    static Switch toggle(MainActivity activity, String text, boolean global) throws Exception {
        List<Switch> found = switches(activity.host, text, new ArrayList<>());
        Switch view = found.get(global ? found.size() - 1 : 0);
        view.performClick();
        Harness.settle(activity);
        return view;
    }

    @Test public void partners() throws Exception {
        JSONObject other = Harness.account("乙方", "password-2");
        String otherCookie = Harness.stub().signIn(other.getString("id"));
        weigh(otherCookie, "66.6");
        MainActivity activity = Harness.home("甲方");
        String me = activity.user.getString("id"), myCode = activity.user.getString("code");
        // Declines the notification prompt so it does not sit over the screen.
        Harness.answerPermissions(activity, false);
        Harness.click(activity, "记录体重");
        Harness.type(activity, "体重 kg", "80");
        Harness.click(activity, "保存到云端");

        Harness.click(activity, "＋ 添加伙伴");
        Harness.type(activity, "伙伴身份码", other.getString("code"));
        Harness.click(activity, "查找并添加");
        assertTrue(Harness.texts(activity).contains("正在查看 乙方 的记录 · 按伙伴授权展示"));
        // The partner's 66.6 appears in the record table with two decimals.
        assertNotNull(Harness.find(activity.host.findViewWithTag("record-table"), "66.60"));

        Harness.click(activity, "详情 ›");
        Harness.click(activity, "首页展示");
        assertNotNull(Harness.find(activity, "取消首页展示"));
        Harness.click(activity, "取消首页展示");
        Harness.click(activity, "‹ 返回");
        // With the home flag off, the partner's name leaves the home screen and only the user's
        // own entry is shown.
        assertNull(Harness.find(activity, "乙方"));
        assertNotNull(Harness.find(activity, "甲方 · 我"));

        Harness.click(activity, "详情 ›");
        toggle(activity, "体重", false);
        JSONObject seen = Harness.call(otherCookie, "GET", "/api/journals/" + me, null);
        // With weight off for this partner, the user's weight, kept under the day's morning key,
        // is absent from what the partner reads.
        assertFalse(seen.getJSONObject("state").getJSONObject("days").getJSONObject(JournalData.today()).has("morning"));
        assertTrue(toggle(activity, "每日照片", true).isChecked());
        // Grants are stored per owner, then per member, under grants.
        assertTrue(Harness.stub().snapshot().getJSONObject("partners").getJSONObject(me).getJSONObject("members").getJSONObject(other.getString("id")).getJSONObject("grants").getBoolean("photos"));

        Harness.click(activity, "删除伙伴");
        Harness.click(activity, "确定");
        // Removal empties the member list and blocks the partner from adding the user back (403)
        // until the user restores them.
        assertEquals(0, activity.members.length());
        assertEquals(403, Harness.call(otherCookie, "POST", "/api/members/add", MainActivity.obj("code", myCode)).getInt("status"));
        Harness.click(activity, "恢复 乙方 的添加资格");
        assertEquals(200, Harness.call(otherCookie, "POST", "/api/members/add", MainActivity.obj("code", myCode)).getInt("status"));

        // Viewing the partner who then removes us: the next load falls back to our own records.
        Harness.click(activity, "刷新伙伴与权限");
        // The label has three spaces between the name and the link text.
        Harness.click(activity, "乙方   查看记录 ›");
        assertEquals(other.getString("id"), activity.selected);
        Harness.call(otherCookie, "POST", "/api/members/remove", MainActivity.obj("memberId", me));
        Harness.click(activity, "已同步云端 · 点击刷新");
        // The reload finds the user no longer shared with, so the selection falls back to the
        // user's own id.
        assertEquals(me, activity.selected);
        assertNotNull(Harness.find(activity, "记录体重"));
    }
}
