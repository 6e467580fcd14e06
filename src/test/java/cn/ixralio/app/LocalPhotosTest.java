/*
 * Checks the local photo vault across settings, sync, cache clearing and a launch with the stub
 * server stopped. A photo is added through the photo flow, and its cached copies are then
 * inspected directly through the vault with a ticket for owner and photo.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The local photo vault from settings, its sync and cache clearing, and offline viewing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotosTest {
    @Test public void localPhotosStayOffline() throws Exception {
        MainActivity activity = Harness.home("相册");
        Harness.click(activity, "记录照片");
        PhotoTest.pick(activity, Color.MAGENTA);
        String owner = activity.user.getString("id"), photo = activity.data.getJSONArray("photos").getJSONObject(0).getString("id");
        Harness.click(activity, "账号与设置");
        Harness.click(activity, "本机照片");
        assertNotNull(Harness.find(activity, "相册 · 1 张"));
        Harness.click(activity, "联网同步目录与查看权限");
        assertEquals("照片目录和查看权限已同步", ShadowToast.getTextOfLatestToast());
        Harness.click(activity, "清除缓存");
        Harness.click(activity, "确定");
        assertEquals("高清图缓存已清除，预览图已保留", ShadowToast.getTextOfLatestToast());
        // The boolean picks the full-size copy (true) or the preview (false). Clearing the cache
        // drops only the full-size copy.
        PersistentPhotos.Ticket ticket = activity.photo.storage.vault.ticket(owner, photo);
        assertNull(activity.photo.storage.vault.cached(ticket, true));
        assertNotNull(activity.photo.storage.vault.cached(ticket, false));

        // With the server down, a fresh launch reports a connection failure yet can still open the
        // local photo page. The finally block restarts the stub for later tests.
        Harness.stopStub();
        try {
            MainActivity offline = Harness.launch();
            assertEquals("连接失败，内容尚未确认保存，请检查网络后重试", offline.status.getText().toString());
            Harness.click(offline, "查看本机照片");
            assertEquals("localphotos", offline.page);
            assertNotNull(Harness.texts(offline).toString(), Harness.find(offline, "相册 · 1 张"));
        } finally { Harness.restartStub(); }
    }
}
