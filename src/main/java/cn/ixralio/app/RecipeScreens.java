/*
 * Shows a recipe's pages full screen in a dialog, with a zoomable picture over a message view and
 * a scrolling strip of thumbnail tiles. open snapshots the visible list, picks the recipe, builds
 * the dialog and calls display, which loads the current page and highlights and centres its tile;
 * step, tile taps and retries all change pageIndex and call display again. The page index survives
 * save and restore through restoredPage, which the next open uses once. Dismissal releases images
 * and clears the shared viewer fields only if they still belong to that dialog.
 */
package cn.ixralio.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecipeScreens extends IngredientScreens {
    JSONObject current;
    JSONArray pages;
    /**
     * pageIndex is the page shown; restoredPage is a saved index waiting for the next open.
     */
    int pageIndex, restoredPage;
    HorizontalScrollView strip;
    LinearLayout thumbnails;
    final List<LinearLayout> tiles = new ArrayList<>();

    RecipeScreens(MainActivity owner) { super(owner, "recipes"); }

    @Override
    void save(Bundle state) {
        super.save(state);
        state.putInt("recipe-page", pageIndex);
    }

    @Override
    void restore(Bundle state) {
        super.restore(state);
        // Kept aside rather than applied, since the pages are known only once open picks a recipe.
        restoredPage = state.getInt("recipe-page");
    }

    @Override
    void open(int position) {
        if (visible.isEmpty()) return;
        closeViewer();
        viewing = new ArrayList<>(visible);
        // Position is clamped to the snapshot, so an out-of-range value opens the nearest end.
        index = Math.max(0, Math.min(position, viewing.size() - 1));
        current = viewing.get(index);
        pages = current.optJSONArray("pages");
        // With no pages nothing is shown, and restoredPage stays for a later open.
        if (pages == null || pages.length() == 0) return;
        // A saved page 5 on a 3-page recipe clamps to page 2; the saved value is used once, then
        // reset.
        pageIndex = Math.max(0, Math.min(restoredPage, pages.length() - 1));
        restoredPage = 0;
        tiles.clear();

        viewer = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout layout = ui.col();
        layout.setTag("recipe-fullscreen");
        layout.setBackgroundColor(0xff101714);
        caption = null;

        FrameLayout pictureBox = new FrameLayout(activity);
        pictureBox.setClipChildren(true);
        pictureBox.setClipToPadding(true);
        // The two callbacks move one page forward and one back.
        picture = new ZoomImage(activity, () -> step(1), () -> step(-1));
        pictureBox.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        empty = ui.text("", 15, 0xffd4dfd6);
        empty.setGravity(Gravity.CENTER);
        pictureBox.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // Touches on the message view go to the picture, so gestures keep working while it covers
        // the image.
        empty.setOnTouchListener((view, event) -> picture.onTouchEvent(event));
        layout.addView(pictureBox, new LinearLayout.LayoutParams(-1, 0, 1));

        strip = new HorizontalScrollView(activity);
        strip.setTag("recipe-thumbnails");
        strip.setHorizontalScrollBarEnabled(false);
        strip.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
        thumbnails = ui.row();
        strip.addView(thumbnails, new FrameLayout.LayoutParams(-2, -1));
        layout.addView(strip, new LinearLayout.LayoutParams(-1, ui.dp(104)));

        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            // Copy of i for the lambdas below.
            int pageNumber = i;
            LinearLayout tile = ui.col();
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
            tile.setTag("recipe-thumb-" + pageNumber);
            tile.setContentDescription("第" + (pageNumber + 1) + "页，" + page.optString("title"));
            tile.setFocusable(true);
            tile.setClipChildren(true);
            tile.setClipToPadding(true);
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tile.addView(thumb, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(58), -1);
            params.rightMargin = ui.dp(6);
            thumbnails.addView(tile, params);
            tiles.add(tile);
            tile.setOnClickListener(view -> {
                pageIndex = pageNumber;
                display();
            });
            // The callback switches the tile's description and click to retrying that thumbnail
            // and then opening its page.
            load(thumb, page.optString("thumbnail"), 240, () -> {
                tile.setContentDescription("第" + (pageNumber + 1) + "页，预览下载失败，点击重试");
                tile.setOnClickListener(view -> {
                    load(thumb, page.optString("thumbnail"), 240, null);
                    pageIndex = pageNumber;
                    display();
                });
            });
        }
        layout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int available = bottom - top - layout.getPaddingTop() - layout.getPaddingBottom();
            // Strip height is 14% of the inner height within the two limits, and tile width 63% of
            // that within its own: 1800 px available with limits of 192 and 348 px gives 252, and
            // then 159 between 156 and 216. Sizes are set only when they differ, so requestLayout
            // does not loop.
            int target = Math.max(ui.dp(64), Math.min(ui.dp(116), Math.round(available * .14f)));
            if (strip.getLayoutParams().height != target) {
                strip.getLayoutParams().height = target;
                strip.requestLayout();
            }
            for (LinearLayout tile : tiles) {
                int width = Math.max(ui.dp(52), Math.min(ui.dp(72), Math.round(target * .63f)));
                if (tile.getLayoutParams().width != width) {
                    tile.getLayoutParams().width = width;
                    tile.requestLayout();
                }
            }
        });

        // Captured so the dismiss listener acts on this dialog's own views even if a later open
        // has replaced the fields.
        Dialog expectedViewer = viewer;
        ZoomImage expectedPicture = picture;
        LinearLayout expectedThumbnails = thumbnails;
        viewer.setContentView(layout);
        viewer.setOnDismissListener(dialog -> {
            expectedPicture.setTag(null);
            expectedPicture.setImageDrawable(null);
            for (int i = 0; i < expectedThumbnails.getChildCount(); i++) {
                ImageView thumbImage = (ImageView)((LinearLayout)expectedThumbnails
                        .getChildAt(i)).getChildAt(0);
                thumbImage.setTag(null);
                thumbImage.setImageDrawable(null);
            }
            // A newer viewer may already be in the fields; only this dialog's state is cleared.
            if (viewer == expectedViewer) {
                viewer = null;
                picture = null;
                empty = null;
                viewing = null;
                tiles.clear();
            }
        });
        viewer.show();
        // The window is sized after show(), full screen with a transparent background.
        Window window = viewer.getWindow();
        window.setLayout(-1, -1);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        immersive(window);
        display();
    }

    @Override
    void step(int direction) {
        if (viewer == null || pages == null) return;
        int target = pageIndex + direction;
        // Stops at the first and last page; there is no wrap-around.
        if (target < 0 || target >= pages.length()) return;
        pageIndex = target;
        display();
    }

    @Override
    void display() {
        if (picture == null || pages == null) return;
        JSONObject page = pages.optJSONObject(pageIndex);
        picture.reset();
        picture.setImageDrawable(null);
        picture.setOnClickListener(null);
        picture.setContentDescription(current.optString("name") + "，" + page.optString("title"));
        empty.setVisibility(View.VISIBLE);
        empty.setText("正在加载图片…");
        // The callback swaps the loading text for a retry message and makes a tap on the picture
        // call display again.
        load(picture, page.optString("image"), 2400, () -> {
            empty.setText("本机尚未保存此图或下载失败\n请联网后点击重试");
            picture.setOnClickListener(view -> display());
        });
        for (int i = 0; i < tiles.size(); i++) {
            LinearLayout tile = tiles.get(i);
            tile.setSelected(i == pageIndex);
            // Each call gives every tile a new glass drawable, lighter green for the current page.
            tile.setBackground(IxralioDesign.glass(i == pageIndex
                    ? 0xff3d7961 : 0xff28352e, ui.dp(8)));
        }
        int selected = pageIndex;
        HorizontalScrollView expectedStrip = strip;
        // Posted so tile positions are laid out; the guard drops the scroll if the strip, viewer
        // or page changed in between.
        strip.post(() -> {
            if (strip != expectedStrip || viewer == null || pageIndex != selected
                    || selected >= tiles.size()) return;
            LinearLayout tile = tiles.get(selected);
            // Centres the tile: left 640 in a 1080 strip with a 159 tile scrolls to 640 - 460 =
            // 180; negative targets clamp to 0.
            int target = tile.getLeft() - (strip.getWidth() - tile.getWidth()) / 2;
            strip.smoothScrollTo(Math.max(0, target), 0);
        });
    }
}
