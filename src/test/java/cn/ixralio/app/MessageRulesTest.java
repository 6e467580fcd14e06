/*
 * Checks the rules under the message jobs: merging live inbox pages, counting admin unread,
 * skipping notifications for read or visible messages, and clearing the stored owner when the
 * background job meets a rejected session. Inbox pages are built locally, while the notification
 * tests use the stub server and read posted notifications through Robolectric's notification
 * manager.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the message jobs rest on: merging live pages, admin unread, what is not notified, a rejected session in the job. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
    /**
     * Builds an inbox page of admin messages with the given ids, each timestamped with its own id,
     * an empty platform list and zero unread.
     */
    static JSONObject page(boolean more, long... ids) {
        JSONArray messages = new JSONArray();
        for (long id : ids) messages.put(MainActivity.obj("id", id, "sender", "admin", "text", "m" + id, "at", id));
        return MainActivity.obj("platform", new JSONArray(), "feedback", MainActivity.obj("messages", messages, "hasMore", more), "unread", 0);
    }

    @Test public void liveSnapshotsMergeAndUnreadCounts() throws Exception {
        MessageScreens inbox = Harness.loginScreen().inbox;
        // Pages 1–5 with more flagged, then a live page 4–6, merge into six messages, oldest
        // first, and the more flag is kept. The same page again changes nothing and returns false.
        // A page sharing no ids, 10–11, replaces the list.
        inbox.acceptSnapshot(page(true, 1, 2, 3, 4, 5));
        assertTrue(inbox.acceptLiveSnapshot(page(false, 4, 5, 6)));
        assertEquals(6, inbox.messages.length());
        assertEquals(1, inbox.messages.getJSONObject(0).getLong("id"));
        assertTrue(inbox.more);
        assertFalse(inbox.acceptLiveSnapshot(page(false, 4, 5, 6)));
        assertTrue(inbox.acceptLiveSnapshot(page(false, 10, 11)));
        assertEquals(2, inbox.messages.length());

        JSONArray platform = new JSONArray().put(MainActivity.obj("id", 1, "read", false)).put(MainActivity.obj("id", 2, "read", true)).put(MainActivity.obj("id", 3, "read", false));
        // Admin unread is the total minus unread platform items: 5 − 2 = 3. With a total of 1 it
        // floors at 0 instead of going negative.
        assertEquals(3, MessageNotifications.adminUnread(MainActivity.obj("unread", 5, "platform", platform)));
        assertEquals(0, MessageNotifications.adminUnread(MainActivity.obj("unread", 1, "platform", platform)));
    }

    /**
     * Counts posted notifications whose title marks them as admin replies.
     */
    static int replies(MainActivity activity) {
        int count = 0;
        for (android.app.Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("管理员发来消息".equals(notification.extras.getString(android.app.Notification.EXTRA_TITLE))) count++;
        return count;
    }

    @Test public void readOrVisibleMessagesAreNotNotified() throws Exception {
        MainActivity activity = Harness.home("已读");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String me = activity.user.getString("id"), session = activity.api.sessions.load();
        // A reply already marked read is not notified.
        long read = Harness.stub().replyAsAdmin(me, "读过了").getLong("id");
        MessageNotifications.markRead(activity, me, "admin", read);
        MessageNotifications.poll(activity, session, () -> false);
        assertEquals(0, replies(activity));
        Harness.stub().replyAsAdmin(me, "正在看");
        // While the admin conversation is visible, a new reply is held back. Once the user is on
        // home, the next poll notifies it.
        MessageNotifications.visible(me, "messages-admin");
        MessageNotifications.poll(activity, session, () -> false);
        assertEquals(0, replies(activity));
        MessageNotifications.visible(me, "home");
        MessageNotifications.poll(activity, session, () -> false);
        assertEquals(1, replies(activity));
    }

    @Test public void rejectedSessionEndsNotifications() throws Exception {
        MainActivity activity = Harness.home("过期");
        assertEquals(activity.user.getString("id"), MessageNotifications.owner(activity));
        // Stores a session the server will not accept, then runs the job once.
        activity.api.sessions.save("__Host-ixralio=ended");
        Robolectric.setupService(MessageNotificationJob.class).onStartJob(null);
        // Waits up to 5 seconds (500 × 10 ms) for the job to clear the owner, which must end
        // empty.
        for (int wait = 0; wait < 500 && !MessageNotifications.owner(activity).isEmpty(); wait++) Thread.sleep(10);
        assertEquals("", MessageNotifications.owner(activity));
    }
}
