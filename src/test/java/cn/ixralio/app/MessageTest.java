/*
 * Drives the message center and message notifications through a signed-in MainActivity, with the
 * stub server as the other side. messageCenter seeds 25 admin replies and one notice, then
 * refreshes. It checks the unread badge, how opening each conversation marks items read in the
 * stub's stored state, paging back to older replies, and sending a reply. notifications declines
 * and then grants the notification permission, and has both the background job and the in-app
 * monitor post notifications. It follows a notification's tap to the admin conversation, then
 * checks that the same tap is refused once another account is signed in.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The message center and message notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Reads one user's feedback list from the stub's snapshot. Entries keep the order they were
     * stored, so after messageCenter's setup, indexes 0 to 24 are the admin replies and 25 is the
     * user's own reply.
     */
    static JSONArray conversation(String userId) throws Exception { return Harness.stub().snapshot().getJSONObject("feedback").getJSONArray(userId); }

    @Test public void messageCenter() throws Exception {
        MainActivity activity = Harness.home("留言");
        String me = activity.user.getString("id");
        // Twenty-five replies are more than the conversation first shows: later the newest reply
        // is visible while reply 0 only appears after loading earlier messages.
        for (int i = 0; i < 25; i++) Harness.stub().replyAsAdmin(me, "第" + i + "条回复");
        long notice = Harness.stub().postNotice("系统维护", "今晚十点维护", "system").getLong("id");
        // The refresh makes messageUnread take in the replies and the notice seeded after sign-in.
        Harness.click(activity, "已同步云端 · 点击刷新");
        int unread = activity.messageUnread;
        // The 25 replies plus the notice make 26; the check allows for more.
        assertTrue(unread >= 26);
        // The badge text caps at "99+": 26 unread shows "26", and 150 would show "99+".
        assertNotNull(Harness.find(activity.host.findViewWithTag("home-message"), unread > 99 ? "99+" : String.valueOf(unread)));
        Harness.click(activity, "消息，" + unread + "条未读");
        // Both conversations are listed, and the admin row shows the newest reply as its preview.
        assertTrue(Harness.texts(activity).containsAll(java.util.List.of("平台通知", "管理员", "第24条回复")));
        Harness.click(activity, "平台通知，有未读消息，点击进入对话");
        assertNotNull(Harness.find(activity, "今晚十点维护"));
        // Opening the notice conversation stores a read under noticeReads, keyed first by user id
        // and then by notice id.
        assertTrue(Harness.stub().snapshot().getJSONObject("noticeReads").getJSONObject(me).has(String.valueOf(notice)));
        Harness.click(activity, "‹ 返回");
        Harness.click(activity, "管理员，有未读消息，点击进入对话");
        assertNotNull(Harness.find(activity, "第24条回复"));
        // Only the most recent replies are loaded at first, so the oldest is absent.
        assertNull(Harness.find(activity, "第0条回复"));
        // Index 24 is the newest reply; viewing the conversation marks it read in the stub.
        assertTrue(conversation(me).getJSONObject(24).getBoolean("read"));
        Harness.click(activity, "加载更早消息");
        assertNotNull(Harness.find(activity, "第0条回复"));
        Harness.type(activity, "回复管理员", "收到，谢谢");
        Harness.click(activity, "发送留言");
        assertNotNull(Harness.find(activity, "收到，谢谢"));
        // The sent reply is stored right after the 25 admin replies, at index 25.
        assertEquals("收到，谢谢", conversation(me).getJSONObject(25).getString("text"));
        // With both conversations opened, nothing is left unread.
        assertEquals(0, activity.messageUnread);
    }

    /**
     * Polls for a posted notification with this title, up to 500 rounds with 10 ms sleeps, so
     * about five seconds at most. Each round settles the activity first so queued work can post.
     * Returns the first match and throws AssertionError if none appears.
     */
    static Notification posted(MainActivity activity, String title) throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (int wait = 0; wait < 500; wait++) {
            Harness.settle(activity);
            for (Notification notification : shadowOf(manager).getAllNotifications())
                if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
            Thread.sleep(10);
        }
        throw new AssertionError("no notification " + title);
    }

    @Test public void notifications() throws Exception {
        MainActivity activity = Harness.home("提醒");
        String me = activity.user.getString("id");
        // Declines the notification prompt that the first signed-in start shows.
        Harness.answerPermissions(activity, false);
        Harness.launch();
        // After a decline, a fresh launch must not prompt again: nothing is started for a result.
        assertNull(shadowOf(Harness.controller.get()).getNextStartedActivityForResult());
        // launch replaced the activity, so the reference is read again.
        activity = Harness.controller.get();
        Harness.click(activity, "账号与设置");
        Harness.click(activity, "打开消息通知");
        Harness.answerPermissions(activity, true);
        assertEquals("消息通知已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.texts(activity).contains("已开启：系统消息、会员通知和管理员会话消息。"));
        Harness.click(activity, "‹ 返回");

        Harness.stub().replyAsAdmin(me, "请查看新的说明");
        // Runs the background job directly; the null job parameters are enough for it here.
        Robolectric.setupService(MessageNotificationJob.class).onStartJob(null);
        Notification reply = posted(activity, "管理员发来消息");
        Harness.stub().postNotice("会员通知", "照片会员即将开放", "membership");
        // The membership notice reaches the user through the in-app monitor, the second way
        // notifications get posted.
        activity.messageMonitor.refresh();
        posted(activity, "会员通知");

        // The intent saved in the reply notification's PendingIntent is replayed as a new intent,
        // as a tap would deliver it.
        Intent tap = shadowOf(reply.contentIntent).getSavedIntent();
        Harness.controller.newIntent(new Intent(tap));
        Harness.settle(activity);
        assertEquals("messages-admin", activity.page);

        Harness.click(activity, "‹ 返回");
        Harness.click(activity, "‹ 返回");
        Harness.click(activity, "账号与设置");
        Harness.click(activity, "退出登录");
        Harness.click(activity, "确定");
        JSONObject other = Harness.account("别人", "password-4");
        Harness.signIn(activity, Harness.stub().account(other.getString("code")).getString("phone"), "password-4");
        // The same tap, now under a different account, is refused with a toast and leaves the page
        // on home.
        Harness.controller.newIntent(new Intent(tap));
        Harness.settle(activity);
        assertEquals("请登录接收通知的账号查看消息", ShadowToast.getTextOfLatestToast());
        assertEquals("home", activity.page);
    }
}
