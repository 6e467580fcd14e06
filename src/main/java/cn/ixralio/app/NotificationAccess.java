/*
 * Handles the notification permission and channel settings for MainActivity. firstOpen prompts
 * once per app version code, while open is the user-triggered path; both go through request, which
 * blocks overlapping requests and records whether the user started it. The activity must pass
 * permission results to result, which resets those flags and, for user-started requests, falls
 * back to system settings when permission stays denied or a channel is off. status builds the
 * settings page text, and refreshStatus re-renders that page.
 */
package cn.ixralio.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

final class NotificationAccess {
  static final int REQUEST = 4201;
  private final MainActivity activity;
  /**
   * manual records whether the pending request came from open(); requesting blocks a second
   * request until result() clears it.
   */
  private boolean manual;
  private boolean requesting;

  NotificationAccess(MainActivity activity) { this.activity = activity; }

  void firstOpen() {
    MessageNotifications.ensureChannels(activity);
    int version = activity.getPreferences(Context.MODE_PRIVATE).getInt("notifications_requested_version", 0);
    // The version code is saved before any prompt, so each installed version asks at most once
    // even if the request is dismissed.
    if (version == BuildConfig.VERSION_CODE) return;
    activity.getPreferences(Context.MODE_PRIVATE).edit()
      .putInt("notifications_requested_version", BuildConfig.VERSION_CODE).apply();
    if (Build.VERSION.SDK_INT >= 33 && !granted()) request(false);
  }

  boolean granted() {
    // Below API 33 there is no runtime permission, so it counts as granted.
    return Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(
      Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  void open() {
    MessageNotifications.ensureChannels(activity);
    if (Build.VERSION.SDK_INT >= 33 && !granted()) {
      request(true);
      return;
    }
    if (MessageNotifications.allChannelsEnabled(activity)) {
      Toast.makeText(activity, "消息通知已开启", Toast.LENGTH_SHORT).show();
    } else {
      openSettings();
    }
  }

  private void request(boolean manual) {
    if (requesting) return;
    this.manual = manual;
    requesting = true;
    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
  }

  void result(int requestCode, String[] permissions, int[] results) {
    if (requestCode != REQUEST) return;
    // Copied before the flags are reset, since the branches below depend on how the request
    // started.
    boolean wasManual = manual;
    requesting = false;
    manual = false;
    if (granted()) {
      if (!MessageNotifications.allChannelsEnabled(activity) && wasManual) openSettings();
      else {
        Toast.makeText(activity, "消息通知已开启", Toast.LENGTH_SHORT).show();
        activity.messageMonitor.refresh();
      }
    } else if (wasManual && results.length > 0 && !activity.shouldShowRequestPermissionRationale(
      Manifest.permission.POST_NOTIFICATIONS)) {
      openSettings();
    }
    refreshStatus();
  }

  void refreshStatus() {
    // Re-renders only for a signed-in user on the settings page.
    if (activity.user == null || !activity.page.equals("settings")) return;
    activity.renderKeepingScroll();
  }

  String status() {
    if (!granted() || !activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
      return "未开启，点击上方按钮授权；关闭通知不影响在消息中心查看。";
    }
    boolean platform = MessageNotifications.channelEnabled(activity, MessageNotifications.PLATFORM_CHANNEL);
    boolean conversation = MessageNotifications.channelEnabled(activity, MessageNotifications.CHAT_CHANNEL);
    if (!platform || !conversation) {
      return "部分通知未开启："
        + (!platform ? "平台通知 " : "")
        + (!conversation ? "会话消息" : "") + "。点击上方按钮直接调整。";
    }
    return "已开启：系统消息、会员通知和管理员会话消息。";
  }

  void openSettings() {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    // Channel states are only checked when notifications are allowed at app level; otherwise the
    // app-wide settings screen opens.
    if (granted() && activity.getSystemService(NotificationManager.class)
      .areNotificationsEnabled()) {
      boolean platform = MessageNotifications.channelEnabled(activity, MessageNotifications.PLATFORM_CHANNEL);
      boolean conversation = MessageNotifications.channelEnabled(activity, MessageNotifications.CHAT_CHANNEL);
      // Exactly one channel is off: open that channel's settings directly.
      if (platform != conversation) {
        intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
          .putExtra(Settings.EXTRA_CHANNEL_ID, platform
            ? MessageNotifications.CHAT_CHANNEL
            : MessageNotifications.PLATFORM_CHANNEL);
      }
    }
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException error) {
      activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + activity.getPackageName())));
    }
  }
}
