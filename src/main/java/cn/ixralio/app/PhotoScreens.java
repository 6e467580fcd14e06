/*
 * Runs the app's photo features: uploading daily and meal photos from the camera or a document
 * picker, showing them in zoomable galleries, and keeping an on-device copy through PhotoStorage
 * and its vault. Most work runs as tasks on activity.images and posts UI changes back through
 * activity.handler. Each task captures activity.epoch first and drops its results if the epoch has
 * changed by the time they arrive. Vault writes happen inside synchronized(this), the monitor that
 * lock() also takes. Open gallery dialogs are tracked with the ticket they show, so
 * invalidateGalleries can close any whose ticket the vault no longer accepts.
 */
package cn.ixralio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoScreens {
    /**
     * Request codes for startActivityForResult; result() ignores any other code.
     */
    static final int CAMERA = 81, PICK = 82;
    final MainActivity activity; final NativeUi ui; final PhotoStorage storage;
    /**
     * Holds the ticket of the photo each open gallery currently shows; show() replaces the entry
     * per photo and the dismiss listener removes it.
     */
    final Map<Dialog, PersistentPhotos.Ticket> galleries = new HashMap<>();
    /**
     * camera is the pending capture file and meal the mode of the pending upload; savingNotice
     * limits the not-saved-locally toast to one per instance; localLimit caps the rows local()
     * renders and grows by 40 per press of its more button.
     */
    File camera; boolean meal; boolean savingNotice; int localLimit = 40;
    PhotoScreens(MainActivity activity) { this.activity = activity; this.ui = activity.ui; storage = new PhotoStorage(activity); }

    /**
     * Snapshots epoch, user and members on the calling thread so the background task works with
     * the values from call time, not later ones.
     */
    void update(JSONObject target, boolean previews) {
        int epoch = activity.epoch;
        JSONObject user = activity.user;
        JSONArray members = activity.members;
        activity.images.execute(() -> {
            // Filled before sync with the IDs already in the user's own catalog, so preview
            // downloads below skip photos this device had before this update.
            Set<String> downloaded = new HashSet<>();
            Exception update = null;
            try {
                // Serializes the sync with lock(), revokeOwner and validateLocal, which take the
                // same monitor.
                synchronized (this) {
                    if (epoch != activity.epoch) return;
                    for (PersistentPhotos.Owner owner : storage.vault.catalogs()) {
                        if (owner.id.equals(user.optString("id"))) downloaded.addAll(owner.items.keySet());
                    }
                    storage.sync(user, members, target);
                    // The profile is saved after the sync so openLocal can reload it later without
                    // a network call.
                    activity.api.sessions.saveProfile(user.toString());
                }
            } catch (Exception error) { update = error; }
            Exception failure = update;
            // Posted even when the sync failed; the refresh is skipped if the screen has moved on
            // to other data than target.
            activity.handler.post(() -> {
                if (epoch != activity.epoch || activity.data != target) return;
                invalidateGalleries();
                activity.renderKeepingScroll();
                if (failure != null) Toast.makeText(activity, "本机照片保存遇到问题，请检查手机剩余空间", Toast.LENGTH_LONG).show();
            });
            // Preview fetching runs outside the lock; Invalidated ends the whole loop, while any
            // other error skips only that photo.
            if (!previews || epoch != activity.epoch) return;
            String owner = user.optString("id");
            for (String field : new String[]{"photos", "mealPhotos"}) {
                JSONArray items = target.optJSONArray(field);
                if (items == null) continue;
                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);
                        if (downloaded.contains(item.getString("id"))) continue;
                        PersistentPhotos.Ticket ticket = storage.vault.ticket(owner, item.getString("id"));
                        // Uses the same flag load() passes for originals: when that lookup finds
                        // nothing, the full image is fetched by url and a preview is derived from
                        // its bytes.
                        if (storage.vault.cached(ticket, true) == null) {
                            PersistentPhotos.Result result = storage.vault.fetch(ticket, true, () -> activity.api.image(
                                    item.optString("url")), false);
                            storage.vault.savePreview(ticket, previewBytes(result.bytes));
                        }
                    } catch (PersistentPhotos.Invalidated cancelled) { return; } catch (Exception ignored) { }
                }
            }
        });
    }
    /**
     * Synchronized so it waits for any vault write already in progress under this monitor.
     */
    synchronized void lock() { storage.vault.lock(); }

    void revokeOwner(String owner) {
        int epoch = activity.epoch;
        activity.images.execute(() -> {
            // The epoch check sits inside the lock so a revoke cannot start after the epoch has
            // changed while another write held the monitor.
            try { synchronized (this) { if (epoch != activity.epoch) return; storage.vault.revoke(owner); }
                activity.handler.post(() -> { if (epoch == activity.epoch) invalidateGalleries(); });
            } catch (Exception ignored) {
                activity.handler.post(() -> { if (epoch == activity.epoch) Toast.makeText(activity,
                        "伙伴已删除，本机照片清理暂未完成，请联网刷新本机照片", Toast.LENGTH_LONG).show(); });
            }
        });
    }

    /**
     * Worked example for a 4000x3000 JPEG: inSampleSize = 4000 / 360 = 11, which the decoder
     * rounds down to a power of two, 8, giving about 500x375; then scale = 360 / 500 = 0.72,
     * giving 360x270, re-encoded as JPEG at quality 82. Images whose long side is 360 or less keep
     * their size.
     */
    static byte[] previewBytes(byte[] original) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds); bounds.inSampleSize =
                Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 360); bounds.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        // A null decode means the bytes are not an image the platform can read; throwing lets
        // callers treat it like any other failure.
        if (source == null) throw new IOException("无法读取照片");
        float scale = Math.min(1f, 360f / Math.max(source.getWidth(), source.getHeight()));
        Bitmap preview = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); preview.compress(Bitmap.CompressFormat.JPEG, 82, bytes);
        // createScaledBitmap can return the source itself when the size is unchanged, so preview
        // is recycled only when it is a separate bitmap.
        if (preview != source) preview.recycle(); source.recycle(); return bytes.toByteArray();
    }

    void openLocal() {
        // With a user already loaded, the page opens at once and a validation runs behind it.
        if (activity.user != null) { activity.go("localphotos"); validateLocal(); return; }
        if (!activity.api.signedIn()) return;
        int epoch = activity.epoch;
        activity.images.execute(() -> {
            try {
                // With no user loaded, the saved profile is restored and the vault activated for
                // its id before the page opens; a missing or unparsable profile ends in the
                // sign-in-online toast.
                JSONObject local = new JSONObject(activity.api.sessions.loadProfile());
                synchronized (this) { if (epoch != activity.epoch) return;
                    storage.vault.activate(BuildConfig.APP_ORIGIN, local.getString("id")); }
                activity.handler.post(() -> {
                    if (epoch != activity.epoch) return;
                    activity.user = local; activity.selected = local.optString("id"); activity.go("localphotos"); });
            } catch (Exception ignored) { activity.handler.post(() -> Toast.makeText(activity,
                    "请先联网登录一次，再查看本机照片", Toast.LENGTH_LONG).show()); }
        });
    }

    void local() {
        LinearLayout page = activity.page("本机照片", "已保存的照片直接从本机读取；断网时显示最后同步的照片目录和权限。");
        LinearLayout summary = ui.card();
        ui.note(summary, "照片占用 " + String.format(Locale.CHINA, "%.1f", storage.vault.size() / 1048576d)
                + " MB。高清图与预览图保存在本App内，退出后需登录原账号查看。");
        ui.add(summary, ui.button("联网同步目录与查看权限", false, this::validateLocal));
        ui.add(summary, ui.button("清除缓存", false, this::clearCache));
        ui.add(page, summary);
        // total counts every stored photo across owners, while displayed stops at localLimit for
        // all owners combined. Example: limit 40 and 55 stored photos gives 40 rows and the more
        // button; pressing it raises the limit to 80 and rebuilds the page.
        int total = 0; int displayed = 0;
        for (PersistentPhotos.Owner owner : storage.vault.catalogs()) {
            try {
                JSONArray all = new JSONArray(owner.catalog); JSONArray items = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject photo = all.getJSONObject(i);
                    // Only catalog entries the vault reports as stored are listed; index positions
                    // below refer to this filtered array.
                    if (storage.vault.has(storage.vault.ticket(owner.id, photo.getString("id")))) items.put(photo);
                }
                total += items.length();
                // Owners with nothing stored get no card; a malformed catalog is skipped by the
                // catch below.
                if (items.length() == 0) continue;
                LinearLayout card = ui.card(); ui.add(card, ui.title(owner.label + " · " + items.length() + " 张", 20));
                for (int i = 0; i < items.length() && displayed < localLimit; i++, displayed++) {
                    JSONObject photo = items.getJSONObject(i); LinearLayout row = ui.row();
                    ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    row.addView(image, new LinearLayout.LayoutParams(ui.dp(68), ui.dp(68)));
                    load(image, photo, owner.id, false, true);
                    // index is copied into an effectively final local so the button opens the
                    // local-only gallery at this photo.
                    int index = i; ui.grow(row, ui.button(photo.optString("date") + " " + photo.optString("time") + "\n"
                            + (photo.optString("kind").equals("mealPhotos") ? "饮食照片" : "每日减肥照"), false,
                            () -> gallery(items, index, owner.id, true)), 1f); ui.add(card, row);
                }
                ui.space(page, 12); ui.add(page, card);
            } catch (Exception ignored) { }
        }
        if (total == 0) ui.note(page, "本机还没有保存照片。联网查看或上传后会自动保存。");
        if (total > displayed) ui.add(page, ui.button("显示更多本机照片", false, () -> { localLimit += 40; local(); }));
    }

    void invalidateGalleries() {
        // Iterates a copy because dismiss() runs the listener that removes the entry from
        // galleries.
        for (Map.Entry<Dialog, PersistentPhotos.Ticket> open : new HashMap<>(galleries).entrySet()) {
            if (!storage.vault.valid(open.getValue())) open.getKey().dismiss();
        }
    }

    /**
     * Fetches the member list, keeps only vault owners that are the user or a current member, then
     * re-fetches each remaining owner's journal and syncs it. A 403 or 404 for one owner revokes
     * that owner's photos; other failures propagate to activity.run.
     */
    void validateLocal() {
        if (activity.user == null) return;
        int epoch = activity.epoch; JSONObject owner = activity.user;
        activity.run(null, () -> {
            JSONArray members = activity.api.call("/api/members", "GET", null).getJSONArray("members");
            // Throwing Invalidated abandons the whole run once the epoch has changed; each write
            // re-checks under the lock.
            synchronized (this) { if (epoch != activity.epoch) throw new PersistentPhotos.Invalidated();
                Set<String> keep = new HashSet<>(); keep.add(owner.getString("id"));
                for (int i = 0; i < members.length(); i++) keep.add(members.getJSONObject(i).getString("id"));
                storage.vault.retainOwners(keep); }
            // Catalogs are read after retainOwners, so owners just dropped are not requested.
            for (PersistentPhotos.Owner item : storage.vault.catalogs()) {
                try {
                    JSONObject target = activity.api.call("/api/journals/" + item.id, "GET", null);
                    synchronized (this) { if (epoch != activity.epoch) throw new PersistentPhotos.Invalidated();
                        storage.sync(owner, members, target); }
                } catch (Api.Failure failure) {
                    if (failure.status == 403 || failure.status == 404) synchronized (this) {
                        if (epoch != activity.epoch) throw new PersistentPhotos.Invalidated();
                        storage.vault.revoke(item.id); } else throw failure;
                }
            }
            return MainActivity.obj("members", members);
        }, result -> {
            // Closes galleries showing revoked tickets before the members list and the visible
            // local page are refreshed.
            invalidateGalleries();
            activity.members = result.optJSONArray("members");
            if (activity.page.equals("localphotos")) local(); Toast.makeText(activity, "照片目录和查看权限已同步",
                    Toast.LENGTH_SHORT).show();
        });
    }
    void clearCache() {
        ui.confirm("清除缓存", "清除本机所有账号的饮食照片、每日减肥照的高清缓存，保留照片预览图和目录。已下载的食材、食谱封面、缩略图及详情图全部保留，可反复离线观看。云端照片保持保存。", () -> {
            int epoch = activity.epoch;
            // All dialogs are dismissed before clearing starts, so no gallery is still loading
            // originals while they are removed.
            for (Dialog dialog : new ArrayList<>(activity.dialogs)) dialog.dismiss();
            activity.images.execute(() -> {
                try {
                    storage.vault.clearOriginals(PhotoScreens::previewBytes);
                    // The page is re-rendered only if the epoch is unchanged.
                    activity.handler.post(() -> { if (epoch != activity.epoch) return;
                        activity.render(); Toast.makeText(activity, "高清图缓存已清除，预览图已保留", Toast.LENGTH_LONG).show(); });
                } catch (Exception error) {
                    activity.handler.post(() -> { if (epoch != activity.epoch) return;
                        Toast.makeText(activity, "部分高清图尚未清除，请检查手机空间后重试；预览图已保留",
                                Toast.LENGTH_LONG).show(); });
                }
            });
        });
    }
    void choose(boolean mealPhoto) {
        // The mode is stored both in the field and in preferences, since result() reads it back
        // from preferences.
        if (!activity.mine()) return; meal = mealPhoto;
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("meal", meal).apply();
        JSONObject billing = activity.billing == null ? null :
                activity.billing.optJSONObject("membership");
        // Same rule as uploadAllowed; when upload is not allowed, the membership page opens and
        // refreshes instead.
        if (billing != null && (!billing.optBoolean("photoMembershipRequired", true)
                || billing.optBoolean("active"))) {
            new AlertDialog.Builder(activity).setTitle(mealPhoto ? "上传饮食照片" : "上传每日减肥照")
                    .setItems(new String[]{"拍一张", "从相册选择"}, (dialog, index) -> {
                        // Choice 0 goes to cameraAccess; otherwise a document picker limited to
                        // JPEG, PNG and WebP, whose result arrives under PICK.
                        try { if (index == 0) activity.cameraAccess.take(meal); else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                                    .addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(
                                            Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
                                    activity.startActivityForResult(intent, PICK); } }
                        catch (Exception error) { Toast.makeText(activity, "未能打开相机或相册，请检查系统应用",
                                Toast.LENGTH_LONG).show(); }
                    }).show();
        } else { activity.go("membership"); activity.membership.refresh(); }
    }

    /**
     * True only when membership data exists and either photoMembershipRequired is false or active
     * is true. A missing photoMembershipRequired counts as required, so active decides.
     */
    boolean uploadAllowed() {
        JSONObject billing = activity.billing == null ? null : activity.billing.optJSONObject("membership");
        return billing != null && (!billing.optBoolean("photoMembershipRequired", true) || billing.optBoolean("active"));
    }
    void launchCamera(boolean mealPhoto) {
        // Returns without feedback when the user is not the owner, upload is not allowed or camera
        // permission is missing.
        if (!activity.mine() || !uploadAllowed() || !activity.cameraAccess.granted()) return; meal = mealPhoto;
        try {
            // The temp name starts with "ixralio-" so clear() removes it later. Its path is
            // persisted for result() in case this object is rebuilt.
            File directory = new File(activity.getCacheDir(), "camera"); directory.mkdirs();
            camera = File.createTempFile("ixralio-", ".jpg", directory);
            activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("camera", camera.getAbsolutePath())
                    .putBoolean("meal", meal).apply();
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws and the catch below runs.
            Uri target = FileProvider.getUriForFile(activity, "cn.ixralio.app.files", camera);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData lets the read and write grant flags reach the camera
            // app, since EXTRA_OUTPUT alone is not covered by those flags.
            intent.setClipData(ClipData.newRawUri("camera", target)); activity.startActivityForResult(intent, CAMERA);
        } catch (Exception error) { if (camera != null) camera.delete();
            Toast.makeText(activity, "未能打开相机，请检查系统相机应用或从相册选择", Toast.LENGTH_LONG).show(); }
    }
    void result(int request, int outcome, Intent data) {
        if (request != CAMERA && request != PICK) return;
        // A cancelled or failed result discards the capture file and does nothing else.
        if (outcome != Activity.RESULT_OK) { if (camera != null) camera.delete(); return; }
        // 系统相机结果可能在App进程重建后才返回；必须从持久保存恢复模式和目标文件。
        meal = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("meal", meal);
        if (request == CAMERA && camera == null) camera = new File(activity.getPreferences(
                Activity.MODE_PRIVATE).getString("camera", ""));
        Uri uri = request == CAMERA ? Uri.fromFile(camera)
                : data == null ? null : data.getData(); if (uri == null) return;
        // The source is copied into a fresh temp file so the upload never reads the picked URI or
        // the capture file again.
        boolean uploadMeal = meal; int epoch = activity.epoch; activity.images.execute(() -> {
            File prepared = null;
            try {
                File directory = new File(activity.getCacheDir(), "camera"); directory.mkdirs();
                prepared = File.createTempFile("ixralio-upload-", ".img", directory);
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     java.io.OutputStream output = new FileOutputStream(prepared)) {
                    if (input == null) throw new IOException(); byte[] bytes = new byte[65536]; long total = 0L;
                    for (int read; (read = input.read(bytes)) != -1;) {
                        // The cap is checked before each chunk is written: exactly 31,457,280
                        // bytes pass, one byte more throws.
                        total += read; if (total > 30L * 1024 * 1024) throw new IOException(); output.write(bytes, 0, read);
                    }
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(prepared.getAbsolutePath(), bounds);
                // A bounds-only decode checks the copy has positive dimensions and a JPEG, PNG or
                // WebP type before any upload is offered.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                        (!"image/jpeg".equals(bounds.outMimeType) && !"image/png".equals(bounds.outMimeType) &&
                                !"image/webp".equals(bounds.outMimeType))) throw new IOException();
                File uploadFile = prepared;
                activity.handler.post(() -> {
                    // The confirm dialog must open on the main thread; if the epoch changed
                    // meanwhile, the prepared copy is deleted instead.
                    if (epoch == activity.epoch) preview(uploadFile, uploadMeal); else uploadFile.delete();
                });
                // After the copy succeeds the capture is no longer needed, since upload uses the
                // prepared file.
                if (request == CAMERA && camera != null) camera.delete();
            } catch (Exception ignored) {
                if (prepared != null) prepared.delete();
                activity.handler.post(() -> Toast.makeText(activity, "无法读取照片，请选择完整的 JPG、PNG 或 WebP 图片",
                        Toast.LENGTH_LONG).show());
                if (request == CAMERA && camera != null) camera.delete();
            } catch (Throwable fatal) {
                if (request == CAMERA && camera != null) camera.delete();
                throw fatal;
            }
        });
    }

    /**
     * Shows the prepared file for confirmation and uploads it with the revision read when the
     * dialog opened and a request id made once, so every retry from this dialog reuses that id.
     */
    void preview(File file, boolean mealPhoto) {
        LinearLayout box = ui.col();
        ui.note(box, mealPhoto ? "按次新增饮食照片，水印使用北京时间和当天已保存的晨重。"
                : "当天只保留最后一次成功上传；失败不会覆盖原照片。水印使用北京时间和当天已保存的晨重。");
        ImageView image = new ImageView(activity); image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); BitmapFactory.Options options =
                new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        // Example: a 4000-pixel long side gives 4000 / 1200 = 3, rounded down by the decoder to 2,
        // so about 2000 pixels are decoded for the 220dp preview.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options); options.inSampleSize =
                Math.max(1, Math.max(options.outWidth, options.outHeight) / 1200); options.inJustDecodeBounds = false;
        image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        box.addView(image, new LinearLayout.LayoutParams(-1, ui.dp(220)));
        TextView status = ui.text("", 14, 0xffa85843); ui.add(box, status); activity.status = status;
        Dialog dialog = ui.dialog("确认上传照片", box); int base = activity.data.optInt("revision");
        // completed is a one-element array so the lambdas can change it; while true, the dismiss
        // listener keeps the file.
        String requestId = MainActivity.requestId(); boolean[] completed = {false};
        Button confirm = ui.button("上传并保存", true, () -> { });
        confirm.setOnClickListener(view -> {
            // While the upload runs, the close control and cancelling are disabled so the dialog
            // cannot be dismissed mid-request.
            completed[0] = true; dialog.findViewById(android.R.id.content)
                    .findViewWithTag("ixralio-close").setEnabled(false);
            dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
            activity.run(confirm, () -> activity.api.upload(mealPhoto ? "/api/meal-photos"
                            : "/api/photos", file, base, requestId), result -> {
                // On success the prepared file is deleted, the returned data becomes current, and
                // update() stores it and fetches previews.
                file.delete(); dialog.dismiss(); activity.data = result; update(result, true);
                Toast.makeText(activity, "照片已同步云端", Toast.LENGTH_SHORT).show(); },
                    () -> { completed[0] = false; dialog.findViewById(android.R.id.content)
                            .findViewWithTag("ixralio-close").setEnabled(true);
                        dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(true); });
        });
        ui.add(box, confirm); dialog.setOnDismissListener(cancelled -> {
            // Deletes the prepared file unless an upload is running or has finished, and drops the
            // image so its bitmap is not held.
            activity.dialogs.remove(dialog); if (!completed[0]) file.delete(); image.setImageDrawable(null);
        });
        ui.fitDialog(dialog);
    }

    ImageView thumbnail(JSONObject photo) {
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(IxralioDesign.glass(0x448faaa1, ui.dp(8))); image.setClipToOutline(true);
        // Thumbnails always load the thumbnail URL for the selected owner, online.
        image.setFocusable(true); image.setContentDescription(photo.optString("date") + "的照片，点击查看"); load(image,
                photo, activity.selected, false, false); return image;
    }

    void load(ImageView image, JSONObject photo, String owner, boolean original, boolean localOnly) {
        // The URL tag lets the completion check see whether the view still wants this image;
        // galleries reuse one view and change its tag per photo.
        String url = photo.optString(original ? "url" : "thumbnail"); image.setTag(url);
        int epoch = activity.epoch; activity.images.execute(() -> { try {
            PersistentPhotos.Ticket ticket = storage.vault.ticket(owner, photo.getString("id"));
            PersistentPhotos.Result result;
            // For a local-only original with no stored original, the stored preview is shown
            // instead; with no preview either, the failure path runs.
            if (localOnly && original && storage.vault.cached(ticket, true) == null) {
                byte[] preview = storage.vault.cached(ticket, false);
                if (preview == null) throw new FileNotFoundException();
                result = new PersistentPhotos.Result(preview, true, true);
            } else result = storage.vault.fetch(ticket, original, () -> activity.api.image(url), localOnly);
            // When a fetched original was stored, its preview is refreshed from it; a failure
            // there is ignored because display does not depend on it.
            if (original && result.saved) { try { storage.vault.savePreview(ticket, previewBytes(result.bytes)); }
                catch (Exception ignored) { } }
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.length, bounds);
            // Originals sample against 2048 and previews against 360: a 6000-pixel original gives
            // 6000 / 2048 = 2, so about 3000 pixels are decoded.
            bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) /
                    (original ? 2048 : 360)); bounds.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.length, bounds);
            if (bitmap == null) throw new IOException(); activity.handler.post(() -> {
                // The bitmap is applied only if the epoch, the ticket and the view's tag are all
                // still current; otherwise it is recycled right away.
                if (epoch == activity.epoch && storage.vault.valid(ticket) && url.equals(image.getTag())) {
                    image.setImageBitmap(bitmap); if (!result.saved && !savingNotice) { savingNotice = true;
                        Toast.makeText(activity, "照片已显示，但未能保存到本机，请检查剩余空间", Toast.LENGTH_LONG).show(); }
                } else bitmap.recycle(); });
        } catch (PersistentPhotos.Invalidated cancelled) { } catch (Exception failure) {
            if (failure instanceof Api.Failure) { int status = ((Api.Failure) failure).status;
                // A 403 or 404 revokes that owner's local photos, closes every dialog and reloads
                // home.
                if (status == 403 || status == 404) {
                    try { synchronized (this) { if (epoch == activity.epoch) storage.vault.revoke(owner); } }
                    catch (Exception revocation) { }
                    activity.handler.post(() -> { if (epoch == activity.epoch) {
                        for (Dialog open : new ArrayList<>(activity.dialogs)) open.dismiss(); activity.loadHome(); } });
                }
            }
            // Any failure updates the view's content description, if the view still wants this
            // URL.
            activity.handler.post(() -> { if (epoch == activity.epoch && url.equals(image.getTag()))
                image.setContentDescription(localOnly ? "本机没有这张高清图，请联网查看" : "照片加载失败，关闭后重试"); }); }
        });
    }

    /**
     * Online gallery for the selected owner.
     */
    void gallery(JSONArray photos, int start) { gallery(photos, start, activity.selected, false); }

    void gallery(JSONArray photos, int start, String owner, boolean localOnly) {
        if (photos == null || photos.length() == 0) return; LinearLayout box = ui.col();
        ZoomImage image = new ZoomImage(activity); image.setBackgroundColor(0xffe5eae7);
        box.addView(image, new LinearLayout.LayoutParams(-1, Math.min(ui.dp(420),
                Math.max(ui.dp(160), activity.usableHeight() - ui.dp(260)))));
        TextView meta = ui.text("", 13, NativeUi.MUTED); ui.add(box, meta);
        // start is clamped into range; prev and next are enabled only while a neighbour exists, so
        // index stays valid.
        final int[] index = {Math.max(0, Math.min(start, photos.length() - 1))}; LinearLayout controls = ui.row();
        Dialog dialog = ui.dialog(localOnly ? "本机照片" : "照片记录", box);
        Button previous = ui.button("上一张", false, () -> { }), next = ui.button("下一张", false, () -> { });
        Button delete = ui.button("删除照片", false, () -> { });
        Runnable show = () -> {
            JSONObject photo = photos.optJSONObject(index[0]);
            // The gallery is registered with its current ticket before loading; if no ticket can
            // be made, the dialog closes.
            try { galleries.put(dialog, storage.vault.ticket(owner, photo.optString("id"))); }
            catch (Exception ignored) { dialog.dismiss(); return; }
            // Zoom and pan are reset and the old picture cleared so the previous photo does not
            // show while the next one loads.
            image.reset(); image.setImageDrawable(null); load(image, photo, owner, true, localOnly); meta.setText(
                    photo.optString("date") + " " + photo.optString("time") + " · " + (index[0] + 1) + " / "
                            + photos.length() + "\n" + (localOnly
                            ? "已保存的本机照片；未保存高清图时显示预览图。" : "双指缩放，放大后可拖动查看。")); previous.setEnabled(index[0] > 0);
            // Deleting is offered only online and only on the user's own records.
            next.setEnabled(index[0] + 1 < photos.length()); delete.setVisibility(!localOnly && activity.mine() ? View.VISIBLE
                    : View.GONE);
        };
        previous.setOnClickListener(view -> { index[0]--; show.run(); });
        next.setOnClickListener(view -> { index[0]++; show.run(); });
        delete.setOnClickListener(view -> ui.confirm("删除照片", "删除后原图和缩略图将立即失效，无法恢复。", () -> {
            JSONObject photo = photos.optJSONObject(index[0]);
            // The delete carries the current revision and a fresh request id; on success the
            // dialog closes and the returned data is accepted.
            JSONObject body = MainActivity.obj("revision", activity.data.optInt("revision"), "requestId",
                    MainActivity.requestId());
            activity.run(delete, () -> activity.api.call("/api/photos/" + photo.optString("id"), "DELETE", body),
                    result -> { dialog.dismiss(); activity.accept(result); }); }));
        ui.grow(controls, previous, 1); ui.grow(controls, next, 1); ui.add(box, controls); ui.add(box, delete);
        // Reloads the current photo online, bypassing the local-only fallback.
        if (localOnly) ui.add(box, ui.button("联网查看高清图", false, () -> load(image, photos.optJSONObject(
                index[0]), owner, true, false)));
        // Clearing the tag makes any load still in flight recycle its bitmap instead of showing
        // it.
        dialog.setOnDismissListener(cancelled -> { activity.dialogs.remove(dialog); galleries.remove(dialog);
            image.setTag(null); image.setImageDrawable(null); }); show.run(); ui.fitDialog(dialog);
    }

    /**
     * Removes both camera captures and prepared uploads, since both names start with "ixralio-".
     */
    void clear() { File directory = new File(activity.getCacheDir(), "camera"); File[] files = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable, hence the check.
        if (files != null) for (File file : files) if (file.getName().startsWith("ixralio-")) file.delete(); }

    /**
     * Draws its image panned by x,y and scaled by zoom around the view centre; zoom stays between
     * 1 and 5, and panning works only while zoomed and not mid-pinch.
     */
    static final class ZoomImage extends ImageView {
        final ScaleGestureDetector scales; float zoom = 1f, x, y, lastX, lastY;
        ZoomImage(Context context) { super(context); setScaleType(ScaleType.FIT_CENTER);
            scales = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor())); invalidate(); return true; } }); }
        void reset() { zoom = 1f; x = y = 0f; invalidate(); }
        @Override protected void onDraw(Canvas canvas) { canvas.save(); canvas.translate(x, y); canvas.scale(zoom, zoom,
                getWidth() / 2f, getHeight() / 2f); super.onDraw(canvas); canvas.restore(); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            scales.onTouchEvent(event); if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX(); lastY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scales.isInProgress() && zoom > 1f) {
                // Pan is clamped so the scaled image's edge never moves inside the view edge:
                // width 1000 at zoom 2 allows x from -500 to 500.
                x += event.getX() - lastX; y += event.getY() - lastY; float maxX = getWidth() * (zoom - 1f) / 2f;
                float maxY = getHeight() * (zoom - 1f) / 2f; x = Math.max(-maxX, Math.min(maxX, x));
                y = Math.max(-maxY, Math.min(maxY, y)); lastX = event.getX(); lastY = event.getY(); invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // When one of two fingers lifts, tracking moves to the remaining finger so the
                // next move does not jump.
                int kept = event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(kept); lastY = event.getY(kept);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick(); return true; }
        /**
         * Calls the base click handling and reports the click as handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
