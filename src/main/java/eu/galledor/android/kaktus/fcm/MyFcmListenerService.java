/*
 * Handles incoming FCM messages and posts the app's notifications. onMessageReceived builds the
 * message's data map once from its bundle. For type "notification" with a message text, it stores
 * the details in Prefs, sends the local "fcmMessageReceived" broadcast and calls showNotification
 * if the message was sent within the last 12 hours. Unless it returned early for a missing text,
 * it then logs an analytics event with the type, and a second one when delivered and original
 * priority differ. onDeletedMessages queues topic subscription work, and subscribeToTopics
 * subscribes to "notifications", records success and broadcasts "WorkerHasFinished".
 */
package eu.galledor.android.kaktus.fcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import com.google.android.gms.tasks.Tasks;

import eu.galledor.android.kaktus.CancelNotificationReceiver;
import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.PostponeNotificationReceiver;
import eu.galledor.android.kaktus.R;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.notify.NotificationChannels;

import app.prefs.Prefs;

import app.util.EventLogger;
import java.util.Map;

import java.util.concurrent.ExecutionException;

public class MyFcmListenerService extends FirebaseMessagingService {

  @Override
  public final void onDeletedMessages() {
    // FCM calls this when pending messages were discarded; the only response is to queue the topic
    // subscription work again.
    FcmSubscriptionWorker.enqueueSubscribeToTopics(this);
  }

  @Override
  public final void onMessageReceived(RemoteMessage remoteMessage) {
    BaseBundle messageBundle = remoteMessage.bundle;
    // Collect the data payload once, skipping the keys reserved by FCM
    if (remoteMessage.data == null) {
      // Only String values are kept. Keys starting with google. or gcm., plus from, message_type
      // and collapse_key, are dropped; e.g. google.sent_time and from are left out, while type and
      // message go in.
      ArrayMap collectedData = new ArrayMap(0);
      for (String key : messageBundle.keySet()) {
        Object value = messageBundle.get(key);
        if (value instanceof String) {
          String stringValue = (String) value;
          if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
              && !key.equals("message_type") && !key.equals("collapse_key")) {
            collectedData.put(key, stringValue);
          }
        }
      }
      // Storing the map on the message means the scan runs only while data is still null.
      remoteMessage.data = collectedData;
    }
    Map data = remoteMessage.data;
    // A missing type gives null, which skips the notification branch but is still logged as the
    // content type below.
    String type = (String) data.get("type");
    if ("notification".equals(type)) {
      String message = (String) data.get("message");
      String uri = (String) data.get("uri");

      // The sent time may arrive as a Long or a numeric String. Any other form, or a String that
      // fails to parse, becomes 0. That is the epoch, so it always fails the 12-hour check, though
      // the prefs below are still written.
      Object sentTime = messageBundle.get("google.sent_time");
      long date;
      if (sentTime instanceof Long) {
        date = (Long) sentTime;
      } else if (sentTime instanceof String) {
        try {
          date = Long.parseLong((String) sentTime);
        } catch (NumberFormatException e) {
          Log.w("FirebaseMessaging", "Invalid sent time: " + sentTime);
          date = 0L;
        }
      } else {
        date = 0L;
      }

      String start = (String) data.get("start");
      String end = (String) data.get("end");

      String from = messageBundle.getString("from");
      Log.d("DobijeckaLog", "From: " + from + ", Type: " + type + "Time: " + date + ", Message: " + message + ", URI: " + uri + ", Start: " + start + ", End: " + end);

      // Returning here skips the prefs, the broadcast and the analytics events at the end of the
      // method.
      if (message == null) return;

      SharedPreferences.Editor editor = Prefs.getPrefs(this).edit();
      editor.putLong("lastNotificationDate", (new Date(date)).getTime());
      editor.putLong("lastNotificationReceivedTime", (new Date()).getTime());
      editor.putString("lastNotificationText", message);
      editor.putString("lastNotificationUri", uri);
      editor.putString("lastNotificationFrom", from);
      editor.apply();

      // Sent after apply(), whose in-memory update takes effect at once, so a receiver that reads
      // Prefs sees the new values.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fcmMessageReceived"));

      // Show a notification if and only if the message was sent in the last 12 hours
      if (date > (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12))) {
        showNotification(this, message, uri, start, end);
      }
    }

    // Reached for every message except a notification without text, whatever its type.
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    EventLogger analyticsLogger = new EventLogger(firebaseAnalytics);
    Bundle bundle = new Bundle(1);
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
    analyticsLogger.logEvent(9, bundle);
    // Priorities: 1 = high, 2 = normal, 0 = unknown
    int deliveredPriority;
    String deliveredPriorityName = messageBundle.getString("google.delivered_priority");
    // A missing delivered priority with google.priority_reduced set to "1" counts as normal (2),
    // without looking at google.priority.
    if (deliveredPriorityName == null && "1".equals(messageBundle.getString("google.priority_reduced"))) {
      deliveredPriority = 2;
    } else {
      // Otherwise the delivered name falls back to google.priority. Any name other than high or
      // normal, null included, maps to 0.
      if (deliveredPriorityName == null) {
        deliveredPriorityName = messageBundle.getString("google.priority");
      }
      if ("high".equals(deliveredPriorityName)) {
        deliveredPriority = 1;
      } else if ("normal".equals(deliveredPriorityName)) {
        deliveredPriority = 2;
      } else {
        deliveredPriority = 0;
      }
    }
    // The original priority uses the same fallback, so a message carrying only google.priority
    // gets equal values. E.g. original high (1) and delivered normal (2) differ and trigger the
    // second event.
    String originalPriorityName = messageBundle.getString("google.original_priority");
    if (originalPriorityName == null) {
      originalPriorityName = messageBundle.getString("google.priority");
    }
    int originalPriority = 0;
    if ("high".equals(originalPriorityName)) {
      originalPriority = 1;
    } else if ("normal".equals(originalPriorityName)) {
      originalPriority = 2;
    }
    // if priority is unchanged it's unused
    if (deliveredPriority != originalPriority) {
      analyticsLogger.logEvent(10, new Bundle());
    }
  }

  /**
   * Builds the notification on channel "dobijecka" with a tap intent that opens MainActivity, an
   * optional view action, an optional postpone action and a cancel action. It posts the
   * notification under id 1, but only if POST_NOTIFICATIONS is granted.
   */
  public static void showNotification(Context context, String message, String uri, String start, String end) {
    Context appContext = context.getApplicationContext();
    // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_UPDATE_CURRENT alone.
    int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        : PendingIntent.FLAG_UPDATE_CURRENT;

    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(appContext);

    NotificationChannel notificationChannel;
    // Channels exist only from API 26 (O). There, a missing "dobijecka" channel triggers
    // NotificationChannels.createChannel before the builder names that channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationChannel = notificationManagerCompat.getNotificationChannel("dobijecka");
    } else {
      notificationChannel = null;
    }
    if (notificationChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannels.createChannel(appContext);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "dobijecka");
    builder.setSmallIcon(R.drawable.ic_notification);
    builder.setColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
    builder.setContentTitle(appContext.getString(R.string.app_name));
    // DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS.
    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
    builder.setContentText(message);
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(message);
    builder.setStyle(style);
    builder.setAutoCancel(true);
    // The tap and view intents share request code 0, and the postpone and cancel broadcasts share
    // 1. They stay separate PendingIntents because their Intents differ in component or action,
    // and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
    builder.setContentIntent(PendingIntent.getActivity(appContext, 0, new Intent(appContext, MainActivity.class), pendingIntentFlags));

    Intent browserIntent = null;
    // A null or empty uri gives no view action. A non-empty one adds the action only when some
    // activity resolves the ACTION_VIEW intent.
    if (!TextUtils.isEmpty(uri)) {
      browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
    if (browserIntent != null && browserIntent.resolveActivity(appContext.getPackageManager()) != null) {
      String viewTitle = appContext.getString(R.string.notification_action_view);
      PendingIntent viewIntent = PendingIntent.getActivity(appContext, 0, browserIntent, pendingIntentFlags);
      builder.addAction(new NotificationCompat.Action(R.drawable.ic_open, viewTitle, viewIntent));
    }

    // Postponing needs both start and end. The broadcast carries the message, the uri and both
    // times, with ID 1 matching the id passed to notify.
    if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
      String postponeTitle = appContext.getString(R.string.notification_action_postpone);
      Intent postponeBroadcast = new Intent(appContext, PostponeNotificationReceiver.class);
      postponeBroadcast.setAction("eu.galledor.android.kaktus.intent.action.POSTPONE_NOTIFICATION");
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.ID", 1);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.MESSAGE", message);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.URI", uri);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.START", start);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.END", end);
      PendingIntent postponeIntent = PendingIntent.getBroadcast(appContext, 1, postponeBroadcast, pendingIntentFlags);
      builder.addAction(new NotificationCompat.Action(R.drawable.ic_postpone, postponeTitle, postponeIntent));
    }

    String removeTitle = appContext.getString(R.string.notification_action_cancel);
    // The cancel action is always added and also names ID 1.
    Intent cancelBroadcast = new Intent(appContext, CancelNotificationReceiver.class);
    cancelBroadcast.setAction("eu.galledor.android.kaktus.intent.action.CANCEL_NOTIFICATION");
    cancelBroadcast.putExtra("eu.galledor.android.kaktus.extra.ID", 1);
    PendingIntent removeIntent = PendingIntent.getBroadcast(appContext, 1, cancelBroadcast, pendingIntentFlags);
    builder.addAction(new NotificationCompat.Action(R.drawable.ic_cancel, removeTitle, removeIntent));

    Notification notification = builder.build();

    // Without the permission the method returns and nothing is posted.
    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      // TODO: Consider calling ActivityCompat#requestPermissions(Activity, String[], int)
      // here to request the missing permissions, and then calling
      // Activity#onRequestPermissionsResult(int, String[], int[]) to handle the case where the
      // user grants the permission.
      return;
    }
    // NotificationManagerCompat hands a notification flagged for the side channel to it, and
    // posts any other one.
    notificationManagerCompat.notify(null, 1, notification);
  }

  /**
   * Subscribes this device to the "notifications" topic. On success the flag and time of the
   * subscription are stored; either way the main screen is told that the worker has finished.
   */
  public static ListenableWorker.Result subscribeToTopics(Context context) {
    ListenableWorker.Result result;
    try {
      // Tasks.await blocks until the subscribe task completes and throws IllegalStateException on
      // the main thread, so this must run on a background thread.
      Tasks.await(FirebaseMessaging.getInstance().subscribeToTopic("notifications"));
      Prefs.getPrefs(context).edit()
          .putBoolean("fcmTopicNotifications-1", true)
          .putLong("lastSubscriptionRefreshTime-v3", System.currentTimeMillis())
          .apply();
      result = ListenableWorker.Result.success();
    } catch (ExecutionException | InterruptedException e) {
      Log.w("DobijeckaLog", "Subscription to the notifications topic failed", e);
      // On failure the prefs keep their previous values and the worker result asks WorkManager to
      // retry.
      result = ListenableWorker.Result.retry();
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WorkerHasFinished"));
    return result;
  }

}
