/*
 * Runs the whole update flow from the settings page. A check finds nothing newer at first and
 * shows a toast. A newer release then opens an offer dialog and shows the badge on the update
 * action. After the server swaps the file, the download fails verification, and a retry with the
 * original bytes reaches 100%. The app first opens the unknown-sources settings page, and only
 * after that permission is granted and the activity resumes does it start the system installer on
 * a content URI.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checking for an update, downloading it with its checks, and handing it to the system installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Filling every byte with one value gives each release a fixed length, and a different fill
     * gives different contents, which is how the checksum mismatch below is produced.
     */
    static byte[] apk(int size, byte fill) { byte[] bytes = new byte[size]; Arrays.fill(bytes, fill); return bytes; }

    /**
     * The view tagged with tag must be a ViewGroup, and its second child counts as the badge, so a
     * tag on a plain View throws ClassCastException.
     */
    static boolean badge(MainActivity activity, String tag) {
        View anchor = activity.host.findViewWithTag(tag);
        return ((android.view.ViewGroup) anchor).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test public void updateDownloadsVerifiesAndInstalls() throws Exception {
        // The toast below shows that the app treats this release as not newer than itself.
        Harness.stub().publishRelease("ixralio-22", apk(2048, (byte) 22), 22, "3.0.18", "当前版本");
        MainActivity activity = Harness.home("更新");
        Harness.click(activity, "账号与设置");
        Harness.click(activity, "检查更新");
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        byte[] release = apk(300_000, (byte) 23);
        Harness.stub().publishRelease("ixralio-23", release, 23, "3.0.19", "修复若干问题");
        Harness.click(activity, "检查更新");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The title joins the app name and the release's version name.
        assertEquals("更新轻身笺 · 3.0.19", shadowOf(offer).getTitle().toString());
        assertTrue(badge(activity, "update-action"));
        // The file changes on the server after the offer: its bytes no longer match the announced sha256.
        Harness.stub().publishRelease("ixralio-23", apk(300_000, (byte) 7), 23, "3.0.19", "修复若干问题");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle(activity);
        // The failure is kept in updater.message, and the file is put back before the retry button
        // is pressed.
        assertEquals("更新包校验失败，请重新下载", activity.updater.message);
        Harness.stub().publishRelease("ixralio-23", release, 23, "3.0.19", "修复若干问题");
        Harness.click(activity, "重新下载");
        // 300,000 bytes / 1,048,576 ≈ 0.286 MB, which shows as 0.29 for both the downloaded and
        // the total amounts.
        assertEquals("100% · 0.29 / 0.29 MB", activity.updater.amount.getText().toString());
        // Installs from unknown sources are not yet allowed, so the settings page for them opens
        // before any installer.
        Intent unknownSources = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming after the grant lets the activity go on to the installer.
        Harness.controller.pause().resume();
        Harness.settle(activity);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The downloaded file is shared through the cn.ixralio.app.files authority under updates/,
        // not as a file path.
        assertEquals("content://cn.ixralio.app.files/updates/ixralio-23.apk", installer.getData().toString());
        Harness.click(activity, "关闭");
        Harness.click(activity, "‹ 返回");
        // Back on the home page, the settings entry shows the badge too.
        assertTrue(badge(activity, "home-settings"));
    }
}
