/*
 * Checks photo rules without full screen flows, except where a gallery has to be open. Preview
 * sizes are read from encoded bounds only. Revoking the owner closes their open gallery. A 403
 * when fetching a photo file removes the locally stored copy and closes the dialogs.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.ixralio.stub.TestRoutes;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the photo jobs rest on: preview sizes, closing a revoked owner's gallery, a 403 revoking local copies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest {
    /**
     * Decodes only the header bounds, without pixels. For bytes that are not an image,
     * BitmapFactory leaves width and height at -1.
     */
    static int[] size(byte[] image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    /**
     * Previews keep the aspect ratio with the longer side at most 360. 4000×3000 scales by 0.09 to
     * 360×270, and 500×1500 scales by 0.24 to 120×360. Images already within bounds, such as
     * 200×100, keep their size. Bytes that are not an image throw IOException.
     */
    @Test public void previewSizes() throws Exception {
        assertArrayEquals(new int[]{360, 270}, size(PhotoScreens.previewBytes(PhotoTest.png(4000, 3000, Color.GRAY))));
        assertArrayEquals(new int[]{120, 360}, size(PhotoScreens.previewBytes(PhotoTest.png(500, 1500, Color.GRAY))));
        assertArrayEquals(new int[]{200, 100}, size(PhotoScreens.previewBytes(PhotoTest.png(200, 100, Color.GRAY))));
        assertThrows(IOException.class, () -> PhotoScreens.previewBytes(new byte[]{1, 2, 3}));
    }

    /** A home with one daily photo, its gallery open. */
    static Dialog gallery(MainActivity activity) throws Exception {
        // Records a daily photo from the album, which uploads it, then opens today's tile.
        Harness.click(activity, "记录照片");
        PhotoTest.pick(activity, Color.CYAN);
        Harness.click(activity, JournalData.today() + "的照片，点击查看");
        // The gallery is the newest dialog the activity tracks.
        Dialog gallery = activity.dialogs.get(activity.dialogs.size() - 1);
        assertTrue(gallery.isShowing());
        return gallery;
    }

    @Test public void revokedOwnersGalleryCloses() throws Exception {
        MainActivity activity = Harness.home("撤销");
        Dialog gallery = gallery(activity);
        // Revoking the signed-in user's own id is enough to close the gallery showing their
        // photos.
        activity.photo.revokeOwner(activity.user.getString("id"));
        Harness.settle(activity);
        assertFalse(gallery.isShowing());
    }

    @Test public void forbiddenPhotoRevokesLocalCopies() throws Exception {
        MainActivity activity = Harness.home("禁止");
        String owner = activity.user.getString("id");
        Dialog gallery = gallery(activity);
        String photo = activity.data.getJSONArray("photos").getJSONObject(0).getString("id");
        gallery.dismiss();
        activity.photo.storage.vault.clearOriginals(PhotoScreens::previewBytes);
        PersistentPhotos.Ticket ticket = activity.photo.storage.vault.ticket(owner, photo);
        // The ticket must exist before the failing request, so its absence afterward comes from
        // the 403.
        assertTrue(activity.photo.storage.vault.has(ticket));
        // One photo-file GET answers 403. restore runs in finally, so later tests see the normal
        // route even if the click throws.
        Runnable restore = TestRoutes.fail(Harness.stub(), "GET", "/api/photo-files/.*", 403, 1);
        try {
            Harness.click(activity, JournalData.today() + "的照片，点击查看");
        } finally { restore.run(); }
        // The home reloaded after the 403 may store the photo again, under a new ticket.
        assertFalse(activity.photo.storage.vault.has(ticket));
        // Every dialog is closed after the 403.
        assertTrue(activity.dialogs.isEmpty());
    }
}
