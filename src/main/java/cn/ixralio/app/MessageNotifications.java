package cn.ixralio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageNotifications {
  static final String PLATFORM_CHANNEL = "platform-messages";
  static final String CHAT_CHANNEL = "conversation-messages";
  static final String ACTION = "cn.ixralio.app.OPEN_MESSAGE";
  static final String OWNER = "message_owner";
  static final String ROUTE = "message_route";
  static final int JOB = 4202;
  static final int NOTICE = 4203;
  private static final String PREFIX = "ixralio-message:";
  private static final Object STATE = new Object();
  private static final Object POLL = new Object();
  private static String visibleOwner = "";
  private static String visibleRoute = "";

  private MessageNotifications() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("message-notifications", Context.MODE_PRIVATE);
  }

  static void ensureChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    for (String id : new String[] { PLATFORM_CHANNEL, CHAT_CHANNEL }) {
      NotificationChannel channel = new NotificationChannel(
        id,
        id.equals(PLATFORM_CHANNEL) ? "平台通知" : "会话消息",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription(id.equals(PLATFORM_CHANNEL) ? "系统消息及会员权益通知" : "管理员发来的会话消息");
      channel.enableVibration(true);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);
    }
  }

  static boolean channelEnabled(Context context, String channelId) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (
      manager == null
      || !manager.areNotificationsEnabled()
      || (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED)
    ) {
      return false;
    }
    NotificationChannel channel = manager.getNotificationChannel(channelId);
    return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static boolean allChannelsEnabled(Context context) {
    return channelEnabled(context, PLATFORM_CHANNEL) && channelEnabled(context, CHAT_CHANNEL);
  }

  static String owner(Context context) {
    return prefs(context).getString("owner", "");
  }

  static void bindUser(Context context, String userId) {
    synchronized (STATE) {
      if (!userId.equals(owner(context))) {
        clearPosted(context);
        prefs(context).edit().clear().putString("owner", userId).apply();
      }
    }
    ensureChannels(context);
    schedule(context);
  }

  static void visible(String userId, String route) {
    synchronized (STATE) {
      visibleOwner = userId;
      visibleRoute = route;
    }
  }

  static void logout(Context context) {
    synchronized (STATE) {
      prefs(context).edit().clear().apply();
      visibleOwner = "";
      visibleRoute = "";
      clearPosted(context);
    }
    cancel(context);
  }

  static void schedule(Context context) {
    if (owner(context).isEmpty() || new SessionStore(context).load().isEmpty()) {
      return;
    }
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
    scheduler.schedule(
      new JobInfo.Builder(JOB, new ComponentName(context, MessageNotificationJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60 * 1000L)
        .setPersisted(true)
        .build()
    );
  }

  static void cancel(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler != null) scheduler.cancel(JOB);
  }

  static JSONObject poll(Context context, String session, BooleanSupplier canceled)
    throws Exception {
    Context app = context.getApplicationContext();
    synchronized (POLL) {
      String userId = owner(app);
      if (
        userId.isEmpty() || canceled.getAsBoolean() || !session.equals(new SessionStore(app).load())
      ) {
        return null;
      }
      Api api = new Api(new SessionStore(app));
      JSONObject data = api.call("/api/messages?app=ixralio", "GET", null);
      JSONObject feedback = data.optJSONObject("feedback");
      JSONArray page = feedback == null ? null : feedback.optJSONArray("messages");
      JSONObject admin = latestAdmin(page);
      boolean more = feedback != null && feedback.optBoolean("hasMore");
      for (int pages = 0; admin == null && more && adminUnread(data) > 0 && pages < 8; pages++) {
        if (canceled.getAsBoolean() || !session.equals(new SessionStore(app).load())) return null;
        long before = page == null || page.length() == 0 ? 0 : page.getJSONObject(0).getLong("id");
        if (before <= 0) break;
        JSONObject older = api.call("/api/feedback?app=ixralio&before=" + before, "GET", null);
        page = older.optJSONArray("messages");
        admin = latestAdmin(page);
        more = older.optBoolean("hasMore");
      }
      synchronized (STATE) {
        if (
          canceled.getAsBoolean()
          || !userId.equals(owner(app))
          || !session.equals(new SessionStore(app).load())
        ) {
          return null;
        }
        consume(app, userId, data, admin);
      }
      return data;
    }
  }

  static int platformUnread(JSONObject data) {
    JSONArray platform = data.optJSONArray("platform");
    if (platform == null) return 0;
    int count = 0;
    for (int index = 0; index < platform.length(); index++) {
      if (!platform.optJSONObject(index).optBoolean("read")) count++;
    }
    return count;
  }

  static int adminUnread(JSONObject data) {
    return Math.max(0, data.optInt("unread") - platformUnread(data));
  }

  static JSONObject latestAdmin(JSONArray page) {
    JSONObject latest = null;
    if (page == null) return null;
    for (int index = 0; index < page.length(); index++) {
      JSONObject message = page.optJSONObject(index);
      if (
        message != null
        && "admin".equals(message.optString("sender"))
        && (latest == null || message.optLong("id") > latest.optLong("id"))
      ) {
        latest = message;
      }
    }
    return latest;
  }

  private static void consume(
    Context context,
    String userId,
    JSONObject data,
    JSONObject admin
  ) {
    JSONArray platform = data.optJSONArray("platform");
    JSONObject latestPlatform = null;
    if (platform != null) {
      for (int index = 0; index < platform.length(); index++) {
        JSONObject message = platform.optJSONObject(index);
        if (
          !message.optBoolean("read")
          && (latestPlatform == null || message.optLong("id") > latestPlatform.optLong("id"))
        ) {
          latestPlatform = message;
        }
      }
    }
    if (latestPlatform == null) {
      clearType(context, "platform");
    } else {
      post(context, userId, "platform", latestPlatform, platformUnread(data));
    }
    if (adminUnread(data) == 0) {
      clearType(context, "admin");
    } else if (admin != null) {
      post(context, userId, "admin", admin, adminUnread(data));
    }
  }

  private static void post(
    Context context,
    String userId,
    String type,
    JSONObject message,
    int unread
  ) {
    long id = message.optLong("id");
    SharedPreferences preferences = prefs(context);
    if (
      id <= preferences.getLong(type + "_notified", 0)
      || id <= preferences.getLong(type + "_read", 0)
      || userId.equals(visibleOwner) && ("messages-" + type).equals(visibleRoute)
      || !channelEnabled(context, type.equals("platform") ? PLATFORM_CHANNEL : CHAT_CHANNEL)
    ) {
      return;
    }
    try {
      context.getSystemService(NotificationManager.class)
        .notify(PREFIX + type, NOTICE, build(context, userId, type, message, unread));
      preferences.edit().putLong(type + "_notified", id).apply();
    } catch (SecurityException ignored) {
    }
  }

  static Notification build(
    Context context,
    String userId,
    String type,
    JSONObject message,
    int unread
  ) {
    boolean platform = type.equals("platform");
    String title = platform ? message.optString("title", "平台通知") : "管理员发来消息";
    Intent intent =
      new Intent(context, MainActivity.class)
        .setAction(ACTION)
        .setData(Uri.parse("ixralio://messages/" + type + "/" + Uri.encode(userId)))
        .putExtra(OWNER, userId)
        .putExtra(ROUTE, "messages-" + type)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending =
      PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    Notification lockscreen =
      new NotificationCompat.Builder(
          context,
          platform ? PLATFORM_CHANNEL : CHAT_CHANNEL
        )
        .setSmallIcon(R.drawable.ic_stat_message)
        .setContentTitle("轻身笺")
        .setContentText("你有新的消息")
        .build();
    Bundle extras = new Bundle();
    extras.putLong("message_id", message.optLong("id"));
    return new NotificationCompat.Builder(
        context,
        platform ? PLATFORM_CHANNEL : CHAT_CHANNEL
      )
        .setSmallIcon(R.drawable.ic_stat_message)
        .setContentTitle(title)
        .setContentText(message.optString("text"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message.optString("text")))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(lockscreen)
        .setAutoCancel(true)
        .setNumber(unread)
        .setWhen(message.optLong("at"))
        .setShowWhen(true)
        .setContentIntent(pending)
        .setColor(NativeUi.GREEN)
        .addExtras(extras)
        .build();
  }

  static void markRead(Context context, String userId, String type, long id) {
    synchronized (STATE) {
      if (!userId.equals(owner(context))) return;
      SharedPreferences preferences = prefs(context);
      preferences.edit().putLong(type + "_read", Math.max(id, preferences.getLong(type + "_read", 0))).apply();
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager == null) return;
      for (StatusBarNotification posted : manager.getActiveNotifications()) {
        if (
          (PREFIX + type).equals(posted.getTag())
          && posted.getNotification().extras.getLong("message_id") <= id
        ) {
          manager.cancel(posted.getTag(), posted.getId());
        }
      }
    }
  }

  private static void clearType(Context context, String type) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(PREFIX + type, NOTICE);
  }

  private static void clearPosted(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      if (posted.getTag() != null && posted.getTag().startsWith(PREFIX)) {
        manager.cancel(posted.getTag(), posted.getId());
      }
    }
  }
}
