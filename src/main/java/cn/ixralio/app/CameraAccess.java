/*
 * Tracks one camera-permission request from a photo tap until the camera opens, and survives
 * recreation through save and restore. take records the photo kind and the current user id, then
 * either proceeds at once or asks the system. result handles the system's answer and may send the
 * user to app settings. resume launches the camera once permission is held and the same user may
 * still upload.
 */
package cn.ixralio.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

// Remember pending camera authorization across Activity/process recreation.
final class CameraAccess {
    // Request code for the camera permission request.
    static final int REQUEST = 4204;

    private final MainActivity activity;
    private boolean meal;
    private boolean pending;
    private boolean waitingSettings;
    private boolean ready;
    private String owner = "";

    CameraAccess(MainActivity activity) {
        this.activity = activity;
    }

    boolean granted() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ignored while a request is pending, so repeated taps do not stack requests. If the user or
     * data is not loaded yet, resume returns early and the request stays pending for a later
     * resume call.
     */
    void take(boolean meal) {
        if (pending || !activity.mine()) return;
        pending = true;
        this.meal = meal;
        owner = activity.user.optString("id");
        if (granted()) {
            ready = true;
            resume();
            return;
        }
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST);
    }

    void result(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST || !pending) return;
        if (granted()) {
            ready = true;
            resume();
            return;
        }
        pending = false;
        // A non-empty result with no rationale offered usually means the system will not prompt
        // again, so the user is pointed to settings. An empty result, as from an interrupted
        // request, only gets the toast.
        if (results.length > 0
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要相机权限")
                    .setMessage("拍照需要允许轻身笺使用相机。可以直接前往本App的权限设置，也可取消后从相册选择照片。")
                    .setNegativeButton("取消", (dialog, button) -> cancel())
                    .setPositiveButton("前往授权", (dialog, button) -> {
                        // The account may have changed while the dialog was open, and only the
                        // user who started the request may continue it.
                        if (activity.user == null
                                || !owner.equals(activity.user.optString("id"))) return;
                        pending = true;
                        waitingSettings = true;
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    })
                    .show();
        } else {
            Toast.makeText(activity, "未获得相机权限，再次点击拍照可重新申请；也可从相册选择",
                    Toast.LENGTH_LONG).show();
        }
    }

    void resume() {
        if (!pending || activity.user == null || activity.data == null) return;
        // waitingSettings means the user is back from the settings screen, so the grant is checked
        // again and the request is dropped if it is still denied.
        if (waitingSettings) {
            waitingSettings = false;
            ready = granted();
            if (!ready) {
                cancel();
                return;
            }
        }
        if (!ready) return;
        boolean correctAccount = owner.equals(activity.user.optString("id"))
                && activity.mine()
                && activity.photo.uploadAllowed();
        // State is cleared before launching, so a second resume call cannot open the camera twice.
        cancel();
        if (correctAccount && granted()) {
            activity.photo.launchCamera(meal);
        }
    }

    void cancel() {
        pending = false;
        ready = false;
        waitingSettings = false;
        owner = "";
    }

    void save(Bundle out) {
        out.putBoolean("cameraPermissionPending", pending);
        out.putBoolean("cameraPermissionMeal", meal);
        out.putBoolean("cameraPermissionSettings", waitingSettings);
        out.putBoolean("cameraPermissionReady", ready);
        out.putString("cameraPermissionOwner", owner);
    }

    /**
     * Missing keys fall back to an idle state with no owner.
     */
    void restore(Bundle state) {
        pending = state.getBoolean("cameraPermissionPending", false);
        meal = state.getBoolean("cameraPermissionMeal", false);
        waitingSettings = state.getBoolean("cameraPermissionSettings", false);
        ready = state.getBoolean("cameraPermissionReady", false);
        owner = state.getString("cameraPermissionOwner", "");
    }
}
