/*
 * Exercises daily and meal photos end to end. A test PNG is fed through the document picker, or
 * written to the camera's output URI. Each goes through the upload confirmation, then shows in the
 * day's tile and the meal gallery, where paging and delete are checked. pick, started and upload
 * are shared helpers that PhotoRulesTest also uses. Their steps must run in order: choose a source
 * from the latest chooser dialog, find the started intent, deliver its result, settle, then
 * confirm the upload.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Daily and meal photos from the album and the camera, through upload, table, gallery and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Builds a solid-color PNG of the given size. The quality 100 has no effect because PNG is
     * lossless.
     */
    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Picks an image in the system's document picker, as its result reaches the app. */
    static void pick(MainActivity activity, int color) throws Exception {
        // Item 1 of the source chooser leads to the document picker; item 0, used below, leads to
        // the camera.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(1);
        Intent picker = started(activity, Intent.ACTION_OPEN_DOCUMENT);
        // A temporary file's file: URI is returned as the picker's result.
        File file = File.createTempFile("album", ".png");
        try (OutputStream output = new FileOutputStream(file)) { output.write(png(640, 480, color)); }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Harness.settle(activity);
        upload(activity);
    }

    /** The newest activity the app started for a result with this action (permission prompts pass by). */
    static Intent started(MainActivity activity, String action) {
        // Each call takes one recorded intent off the list, so intents skipped here are gone for
        // later calls. The failure message carries the latest toast to show why nothing started.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null;)
            if (action.equals(next.intent.getAction())) return next.intent;
        throw new AssertionError("nothing started for " + action + " " + ShadowToast.getTextOfLatestToast());
    }

    static void upload(MainActivity activity) throws Exception {
        // The message carries the latest toast and the screen's texts, so a missing confirmation
        // shows what appeared instead.
        assertNotNull(ShadowToast.getTextOfLatestToast() + Harness.texts(activity), Harness.find(activity, "确认上传照片"));
        Harness.click(activity, "上传并保存");
        // The upload counts as done only when this toast appears.
        assertEquals("照片已同步云端", ShadowToast.getTextOfLatestToast());
    }

    @Test public void photosFromAlbumAndCamera() throws Exception {
        MainActivity activity = Harness.home("晒图");
        Harness.answerPermissions(activity, false); // the first signed-in start asks for notifications
        Harness.click(activity, "记录照片");
        pick(activity, Color.RED);
        String today = JournalData.today();
        ImageView daily = (ImageView) Harness.find(activity, today + "的照片，点击查看");
        assertNotNull(daily.getDrawable());

        // The FileProvider as the manifest declares it, as the phone starts it.
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager().resolveContentProvider("cn.ixralio.app.files", PackageManager.GET_META_DATA));
        Harness.click(activity, "记录饮食");
        Harness.click(activity, "拍照记录 · 年会员");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The camera choice first asks for the CAMERA permission; granting it starts the capture.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Harness.answerPermissions(activity, true);
        Intent camera = started(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the image where the camera would. The result intent is null because the picture
        // is in the file, not in the returned data.
        try (OutputStream output = activity.getContentResolver().openOutputStream(target)) { output.write(png(800, 600, Color.BLUE)); }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Harness.settle(activity);
        upload(activity);
        Harness.click(activity, "记录饮食");
        Harness.click(activity, "拍照记录 · 年会员");
        pick(activity, Color.GREEN);
        // One meal photo from the camera and one from the album.
        assertEquals(2, activity.data.getJSONArray("mealPhotos").length());

        Harness.click(activity, today + " 饮食照片，第 1 张，共 2 张，点击查看");
        // The gallery title shows the position as " · 1 / 2".
        assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.contains(" · 1 / 2")));
        Harness.click(activity, "下一张");
        assertTrue(Harness.texts(activity).stream().anyMatch(text -> text.contains(" · 2 / 2")));
        // Goes back to the first photo and deletes it, leaving one meal photo and the one daily
        // photo.
        Harness.click(activity, "上一张");
        Harness.click(activity, "删除照片");
        Harness.click(activity, "确定");
        assertEquals(1, activity.data.getJSONArray("mealPhotos").length());
        assertEquals(1, activity.data.getJSONArray("photos").length());
    }
}
