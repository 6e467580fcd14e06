/*
 * Drives an in-app update from the offer dialog through download, SHA-256 check and hand-off of
 * the APK to the system installer, keeping one state machine that outlives any single activity.
 * The owning activity calls attach, resume, pause and detach around its lifecycle, and resume
 * reopens dialogs still wanted and continues an install that was waiting on the unknown-sources
 * permission. Download and hashing run on a single worker thread, and their results are posted to
 * the main looper, where the state fields are updated; dispose stops both. The dialog views only
 * mirror that state: show builds them and refresh repaints them.
 */
package cn.ixralio.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateInstaller {
    /**
     * Application context, so this long-lived object can make package-manager and file calls
     * without holding an activity.
     */
    final Context context;
    final Api api;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by dispose; posted callbacks check it so worker results arriving later are dropped, and
     * open and start refuse new work.
     */
    volatile boolean disposed;
    MainActivity activity;
    Dialog dialog;
    /**
     * The view fields are valid only while the progress dialog exists; dismiss and detach null
     * them, and refresh returns early when the dialog or detail view is gone.
     */
    TextView detail, amount;
    ProgressBar bar;
    Button action;
    /**
     * Metadata of the release being handled, read for versionCode, sha256, size, downloadUrl and
     * versionName.
     */
    JSONObject info;
    /**
     * Null when external storage is unavailable, which makes the worker fail with the storage
     * message.
     */
    File file;
    State state = State.IDLE;
    String message = "";
    long received, total;
    /**
     * autoInstall is set once verification passes, so the installer opens without another tap;
     * waitingPermission marks that the settings screen was opened and resume must check the
     * result.
     */
    boolean resumed, autoInstall, waitingPermission;
    AlertDialog checkDialog;
    /**
     * checkWanted means a check is pending and its spinner should be shown; dialogWanted means the
     * user still wants the progress dialog and is cleared when it is dismissed.
     */
    boolean checkWanted, dialogWanted;

    UpdateInstaller(Context context, Api api) {
        this.context = context.getApplicationContext();
        this.api = api;
    }

    void attach(MainActivity value) { activity = value; }

    /**
     * Dialogs requested while paused or detached are shown here, and an install whose verification
     * finished in the background is started through maybeInstall.
     */
    void resume() {
        resumed = true;
        if (checkWanted) showCheck();
        if (dialogWanted && state != State.IDLE) show();
        if (waitingPermission) {
            waitingPermission = false;
            if (context.getPackageManager().canRequestPackageInstalls()) install();
            else { message = "尚未允许安装，请点击“安装更新”重试"; refresh(); }
        } else maybeInstall();
    }

    void pause() { resumed = false; }

    /**
     * A stale activity cannot tear down the current one. dialogWanted is kept so a later attach
     * and resume rebuilds the progress dialog, while checkWanted is dropped so the check spinner
     * is not reopened.
     */
    void detach(MainActivity value) {
        if (activity != value) return;
        if (checkDialog != null) {
            checkDialog.setOnDismissListener(null);
            value.dialogs.remove(checkDialog);
            checkDialog.dismiss();
            checkDialog = null;
        }
        checkWanted = false;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            value.dialogs.remove(dialog);
            dialog.dismiss();
        }
        dialog = null;
        detail = null;
        amount = null;
        bar = null;
        action = null;
        activity = null;
        resumed = false;
    }

    void dispose() { disposed = true; handler.removeCallbacksAndMessages(null); worker.shutdownNow(); }

    void checking() {
        // Marked first so that, if the activity is not resumed, the spinner appears on the next
        // resume.
        checkWanted = true;
        showCheck();
    }

    void showCheck() {
        // checkWanted stays set when this returns early, so a later resume can retry.
        if (!resumed || activity == null || checkDialog != null
                || activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout body = activity.ui.row();
        body.setPadding(activity.ui.dp(24), activity.ui.dp(20),
                activity.ui.dp(24), activity.ui.dp(12));
        body.addView(new ProgressBar(activity),
                new LinearLayout.LayoutParams(activity.ui.dp(28), activity.ui.dp(28)));
        TextView text = activity.ui.text("正在检查更新…", 16, NativeUi.INK);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(-1, -2);
        textParams.leftMargin = activity.ui.dp(16);
        body.addView(text, textParams);
        MainActivity owner = activity;
        checkDialog = new AlertDialog.Builder(owner)
                .setTitle("更新轻身笺").setView(body)
                .setNegativeButton("取消", null).create();
        // Compared with the field so dismissing an older dialog cannot clear a newer one; the
        // Cancel button dismisses and so clears checkWanted, which makes checked skip the offer.
        checkDialog.setOnDismissListener(value -> {
            owner.dialogs.remove(value);
            if (checkDialog == value) {
                checkDialog = null;
                checkWanted = false;
            }
        });
        owner.dialogs.add(checkDialog);
        checkDialog.show();
        owner.ui.fitDialog(checkDialog);
    }

    /**
     * A null result means nothing to offer; the offer appears only if the check was still wanted,
     * so a cancelled check shows nothing.
     */
    void checked(JSONObject value) {
        boolean shouldOffer = checkWanted;
        checkWanted = false;
        if (checkDialog != null) {
            checkDialog.dismiss();
            checkDialog = null;
        }
        if (!shouldOffer || value == null || activity == null
                || activity.isFinishing() || activity.isDestroyed()) return;
        MainActivity owner = activity;
        // Size is shown in MiB with one decimal, for example 15728640 bytes gives 15.0 MB.
        AlertDialog offer = new AlertDialog.Builder(owner)
                .setTitle("更新轻身笺 · " + value.optString("versionName"))
                .setMessage("当前版本 " + BuildConfig.VERSION_NAME + "\n安装包 "
                        + String.format(Locale.CHINA, "%.1f MB", value.optLong("size") / 1048576.0)
                        + "\n\n" + value.optString("notes")
                        + "\n\n下载完成后进入系统安装确认，覆盖安装保留现有数据。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载并安装", (item, which) -> open(value)).create();
        owner.dialogs.add(offer);
        offer.setOnDismissListener(owner.dialogs::remove);
        offer.show();
        owner.ui.fitDialog(offer);
    }

    void open(JSONObject value) {
        if (disposed || activity == null) return;
        dialogWanted = true;
        // 下载中重复点击只重新显示进度，不能清空正在写入的同一个 APK 文件。
        if (state == State.DOWNLOADING || state == State.VERIFYING) {
            show();
            return;
        }
        // A different versionCode or sha256 (compared ignoring case) means a new release, so state
        // resets to IDLE and a fresh download starts; the same release keeps its READY or FAILED
        // state.
        if (info == null || info.optInt("versionCode") != value.optInt("versionCode")
                || !info.optString("sha256").equalsIgnoreCase(value.optString("sha256"))) {
            info = value;
            state = State.IDLE;
        }
        if (state == State.IDLE) start();
        else {
            show();
            // A FAILED release only shows the dialog; the retry button there calls start.
            if (state == State.READY) install();
        }
    }

    void start() {
        if (state == State.DOWNLOADING || state == State.VERIFYING || disposed) return;
        String address = info.optString("downloadUrl");
        long expectedSize = info.optLong("size");
        // Lower-cased to match the lowercase hex that sha256 returns.
        String expectedSha = info.optString("sha256").toLowerCase(Locale.ROOT);
        state = State.DOWNLOADING;
        received = 0;
        total = expectedSize;
        message = "正在连接下载服务器…";
        autoInstall = false;
        waitingPermission = false;
        File root = context.getExternalFilesDir(null);
        file = root == null ? null
                : new File(new File(root, "updates"),
                        "ixralio-" + info.optInt("versionCode") + ".apk");
        show();
        // The worker keeps this run's path even if a later start reassigns the field.
        File target = file;
        worker.execute(() -> {
            try {
                if (target == null) throw new IOException("存储空间暂不可用，请稍后重试");
                if (!Api.validDownload(address) || !expectedSha.matches("[a-f0-9]{64}"))
                    throw new IOException("更新信息无效，请重新检查更新");
                api.downloadTo(address, target, expectedSize, 104857600L, (value, all) -> post(() -> {
                    received = value;
                    total = all;
                    message = value == 0 ? "正在下载，请保持网络连接…" : "正在下载更新包…";
                    refresh();
                }));
                post(() -> {
                    state = State.VERIFYING;
                    message = "下载完成，正在校验安装包…";
                    refresh();
                });
                // Both length and digest must match the metadata; a mismatch is thrown and handled
                // like a download error, so the file is deleted.
                if (target.length() != expectedSize || !expectedSha.equals(sha256(target)))
                    throw new IOException("更新包校验失败，请重新下载");
                post(() -> {
                    state = State.READY;
                    message = "更新包已校验，准备打开系统安装确认";
                    autoInstall = true;
                    refresh();
                    maybeInstall();
                });
            } catch (Exception e) {
                // Every failure removes the partial or rejected file. Only IOException and
                // Api.Failure messages are shown; other exceptions get a generic network message,
                // and a null message falls back to a plain retry text.
                if (target != null) target.delete();
                String text = e instanceof IOException || e instanceof Api.Failure
                        ? e.getMessage() : "连接失败，请检查网络后重试";
                post(() -> {
                    state = State.FAILED;
                    message = text == null ? "下载失败，请重试" : text;
                    autoInstall = false;
                    refresh();
                });
            }
        });
    }

    void post(Runnable value) {
        // The disposed check runs on the main thread when the task executes, not when it is
        // queued.
        handler.post(() -> { if (!disposed) value.run(); });
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, two per digest
     * byte.
     */
    static String sha256(File value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(value))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item));
        return out.toString();
    }

    void show() {
        // Requiring dialogWanted keeps a background download from popping its dialog back up after
        // the user closed it.
        if (!resumed || activity == null || activity.isFinishing()
                || activity.isDestroyed() || !dialogWanted) return;
        if (dialog != null && dialog.isShowing()) {
            refresh();
            return;
        }
        NativeUi ui = activity.ui;
        LinearLayout form = ui.col();
        form.setPadding(ui.dp(24), ui.dp(18), ui.dp(24), ui.dp(6));
        detail = ui.text("", 15, NativeUi.INK);
        detail.setTag("update-detail");
        ui.add(form, detail);
        ui.space(form, 14);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(NativeUi.GREEN));
        bar.setTag("update-progress");
        form.addView(bar, new LinearLayout.LayoutParams(-1, ui.dp(12)));
        ui.space(form, 10);
        amount = ui.text("", 14, NativeUi.MUTED);
        amount.setTag("update-amount");
        ui.add(form, amount);
        ui.space(form, 12);
        ui.note(form, "关闭弹窗后，本次下载会继续；再次点击“更新版本”可查看进度。");
        MainActivity owner = activity;
        // Both buttons start with null listeners; the positive one gets its own listener after
        // show, because AlertDialog creates its buttons only then, and that listener does not
        // dismiss the dialog.
        dialog = new AlertDialog.Builder(owner).setTitle("更新轻身笺 · " + info.optString("versionName"))
                .setView(ui.scroll(form))
                .setNegativeButton("后台下载", null).setPositiveButton("安装更新", null).create();
        owner.dialogs.add(dialog);
        // Dismissing clears dialogWanted, so the download continues but is neither shown nor
        // auto-installed until the user opens it again.
        dialog.setOnDismissListener(value -> {
            owner.dialogs.remove(value);
            if (dialog == value) {
                dialog = null;
                detail = null;
                amount = null;
                bar = null;
                action = null;
                dialogWanted = false;
            }
        });
        dialog.show();
        action = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        action.setTag("update-retry-install");
        action.setOnClickListener(view -> {
            if (state == State.FAILED) start();
            else if (state == State.READY) install();
        });
        refresh();
    }

    void refresh() {
        if (dialog == null || detail == null) return;
        detail.setText(message);
        detail.setTextColor(state == State.FAILED ? 0xFFA85843 : NativeUi.INK);
        // Example: received 5242880 of 10485760 bytes gives 50; the value is capped at 100, and an
        // unknown total of 0 gives 0.
        int percent = total > 0 ? (int) Math.min(100, received * 100 / total) : 0;
        // Indeterminate while verifying because hashing reports no progress.
        bar.setIndeterminate(state == State.VERIFYING);
        bar.setProgress(percent);
        amount.setText(String.format(Locale.CHINA, "%d%% · %.2f / %.2f MB", percent,
                received / 1048576.0, total / 1048576.0));
        // The positive button appears only when there is something to do: retry after FAILED or
        // install when READY.
        action.setVisibility(state == State.FAILED || state == State.READY
                ? View.VISIBLE : View.GONE);
        action.setText(state == State.FAILED ? "重新下载" : "安装更新");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setText(state == State.DOWNLOADING || state == State.VERIFYING ? "后台下载" : "关闭");
        activity.ui.fitDialog(dialog);
    }

    void maybeInstall() {
        // Installs only when verification has just finished, the activity is in front and the user
        // still wants the dialog.
        if (autoInstall && resumed && dialogWanted) install();
    }

    void install() {
        // Returns silently unless attached, resumed, READY and the APK file exists; autoInstall is
        // then cleared so the automatic attempt happens once.
        if (activity == null || !resumed || state != State.READY || file == null || !file.isFile()) return;
        autoInstall = false;
        try {
            // Without the permission, the per-app settings screen is opened and resume checks the
            // result when the user returns.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                waitingPermission = true;
                message = "请在系统设置中允许轻身笺安装应用，返回后继续安装";
                refresh();
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
                return;
            }
            waitingPermission = false;
            // FileProvider requires this authority to match a provider declared for it, and the
            // read grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, "cn.ixralio.app.files", file);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            message = "已打开系统安装确认；如取消安装，可再次点击“安装更新”";
            refresh();
        } catch (Exception ignored) {
            waitingPermission = false;
            message = "无法打开安装程序，请点击“安装更新”重试";
            refresh();
        }
    }

    /**
     * IDLE moves to DOWNLOADING, then VERIFYING, then READY or FAILED; FAILED returns to
     * DOWNLOADING on retry, and a new release resets to IDLE.
     */
    enum State { IDLE, DOWNLOADING, VERIFYING, READY, FAILED }
}
