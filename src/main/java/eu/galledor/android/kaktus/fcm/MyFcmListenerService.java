package eu.galledor.android.kaktus.fcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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

import d0.i_2;
import d0.m_2;
import d0.o_2;
import d0.r_2;
import d0.v_2;
import d0.y_2;
import d0.z_2;

import eu.galledor.android.kaktus.CancelNotificationReceiver;
import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.PostponeNotificationReceiver;
import eu.galledor.android.kaktus.R;

import f0.f_2;

import i9.k_2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import k1.b_2;

import p3.a_2;

import t.e_2;
import t.j;

import z5.p_2;

/**
 * Handles FCM messages. Only data messages with type "notification" update stored state and may
 * post a notification. Any other type goes straight to the analytics logging.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

  @Override
  public final void onDeletedMessages() {
    // When FCM reports dropped messages, the topic subscription work is enqueued again.
    FcmSubscriptionWorker.enqueueSubscribeToTopics(this);
  }

  @Override
  public final void onMessageReceived(p_2 remoteMessage) {
    BaseBundle messageBundle = remoteMessage.m;
    // Collect the data payload once, skipping the keys reserved by FCM
    if (remoteMessage.n == null) {
      e_2 collectedData = new e_2(0);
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
      remoteMessage.n = collectedData;
    }
    j data = remoteMessage.n;
    String type = (String) data.get("type");
    if ("notification".equals(type)) {
      String message = (String) data.get("message");
      String uri = (String) data.get("uri");

      // google.sent_time may arrive as a Long or a String. If it is missing or cannot be parsed,
      // it becomes 0, which dates the message to the epoch and so fails the 12-hour check below.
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

      // Returning here also skips the analytics logging at the end of the method.
      if (message == null) return;

      // lastNotificationDate holds the sender's timestamp and lastNotificationReceivedTime the
      // local receipt time; apply() writes asynchronously.
      SharedPreferences.Editor editor = r3.f_2.s(this).edit();
      editor.putLong("lastNotificationDate", (new Date(date)).getTime());
      editor.putLong("lastNotificationReceivedTime", (new Date()).getTime());
      editor.putString("lastNotificationText", message);
      editor.putString("lastNotificationUri", uri);
      editor.putString("lastNotificationFrom", from);
      editor.apply();

      // This is sent after the preferences are written and before the age check, so even a stale
      // message is stored and announced.
      b_2.a(this).c(new Intent("fcmMessageReceived"));

      // Show a notification if and only if the message was sent in the last 12 hours
      if (date > (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12))) {
        showNotification(this, message, uri, start, end);
      }
    }

    // This runs for every message, including those with a null type.
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    k_2 analyticsLogger = new k_2(11, firebaseAnalytics);
    Bundle bundle = new Bundle(1);
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
    analyticsLogger.f0(9, bundle);
    // Priorities: 1 = high, 2 = normal, 0 = unknown
    int deliveredPriority;
    String deliveredPriorityName = messageBundle.getString("google.delivered_priority");
    // With no delivered priority but priority_reduced set to "1", the message counts as delivered
    // at normal priority (2).
    if (deliveredPriorityName == null && "1".equals(messageBundle.getString("google.priority_reduced"))) {
      deliveredPriority = 2;
    } else {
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
      analyticsLogger.f0(10, new Bundle());
    }
  }

  /**
   * Builds and posts the notification on channel "dobijecka" with the fixed id 1, so a new one
   * replaces the previous one. The postpone and cancel broadcasts carry the same id.
   */
  public static void showNotification(Context context, String message, String uri, String start, String end) {
    Context appContext = context.getApplicationContext();
    // FLAG_IMMUTABLE exists only from API 23 on. FLAG_UPDATE_CURRENT replaces the extras of an
    // existing matching PendingIntent, so postpone always carries the latest message.
    int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        : PendingIntent.FLAG_UPDATE_CURRENT;

    z_2 notificationManagerCompat = a_2.m(appContext);

    NotificationChannel notificationChannel;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationChannel = r_2.c(notificationManagerCompat.b);
    } else {
      notificationChannel = null;
    }
    if (notificationChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      a_2.h(appContext);
    }

    o_2 builder = new o_2(appContext, "dobijecka");
    builder.s.icon = R.drawable.ic_notification;
    builder.o = f_2.d(appContext, R.color.colorPrimary);
    builder.e = o_2.b(appContext.getString(R.string.app_name));
    Notification builderNotification = builder.s;
    builderNotification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
    builderNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
    builder.f = o_2.b(message);
    m_2 style = new m_2();
    style.n = o_2.b(message);
    builder.e(style);
    builder.c(true);
    builder.g = PendingIntent.getActivity(appContext, 0, new Intent(appContext, MainActivity.class), pendingIntentFlags);

    Intent browserIntent = null;
    if (!TextUtils.isEmpty(uri)) {
      browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
    // The View action is added only when some activity can handle the URI. An empty or
    // unresolvable URI gets no button.
    if (browserIntent != null && browserIntent.resolveActivity(appContext.getPackageManager()) != null) {
      String viewTitle = appContext.getString(R.string.notification_action_view);
      PendingIntent viewIntent = PendingIntent.getActivity(appContext, 0, browserIntent, pendingIntentFlags);
      builder.b.add(new i_2(R.drawable.ic_open, viewTitle, viewIntent));
    }

    // Postpone is offered only when both start and end are present. The broadcast carries
    // everything needed to rebuild this notification later.
    if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
      String postponeTitle = appContext.getString(R.string.notification_action_postpone);
      Intent postponeBroadcast = new Intent(appContext, PostponeNotificationReceiver.class);
      postponeBroadcast.setAction("eu.galledor.android.kaktus.intent.action.POSTPONE_NOTIFICATION");
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.ID", 1);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.MESSAGE", message);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.URI", uri);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.START", start);
      postponeBroadcast.putExtra("eu.galledor.android.kaktus.extra.END", end);
      // Cancel also uses request code 1, but the receiver class and action differ, so the two
      // PendingIntents stay distinct.
      PendingIntent postponeIntent = PendingIntent.getBroadcast(appContext, 1, postponeBroadcast, pendingIntentFlags);
      builder.b.add(new i_2(R.drawable.ic_postpone, postponeTitle, postponeIntent));
    }

    String removeTitle = appContext.getString(R.string.notification_action_cancel);
    Intent cancelBroadcast = new Intent(appContext, CancelNotificationReceiver.class);
    cancelBroadcast.setAction("eu.galledor.android.kaktus.intent.action.CANCEL_NOTIFICATION");
    cancelBroadcast.putExtra("eu.galledor.android.kaktus.extra.ID", 1);
    PendingIntent removeIntent = PendingIntent.getBroadcast(appContext, 1, cancelBroadcast, pendingIntentFlags);
    builder.b.add(new i_2(R.drawable.ic_cancel, removeTitle, removeIntent));

    Notification notification = builder.a();

    // Without POST_NOTIFICATIONS the notification is built but never posted, although the
    // preferences and broadcast above have already been updated.
    if (f_2.b(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      // TODO: Consider calling ActivityCompat#requestPermissions(Activity, String[], int)
      // here to request the missing permissions, and then calling
      // Activity#onRequestPermissionsResult(int, String[], int[]) to handle the case where the
      // user grants the permission.
      return;
    }
    z_2 managerCompat = a_2.m(appContext);
    NotificationManager notificationManager = managerCompat.b;
    Bundle extras = notification.extras;
    // Notifications flagged for the side channel are handed to the side channel instead of being posted
    if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
      v_2 sideChannelTask = new v_2(managerCompat.a.getPackageName(), notification);
      // The shared z_2.g instance is created lazily under the z_2.f lock, so concurrent callers
      // create it only once.
      synchronized (z_2.f) {
        if (z_2.g == null) {
          z_2.g = new y_2(managerCompat.a.getApplicationContext());
        }
        z_2.g.n.obtainMessage(0, sideChannelTask).sendToTarget();
      }
      // After the notification is handed off, id 1 is cancelled on the system manager rather than
      // posted.
      notificationManager.cancel(null, 1);
      return;
    }
    notificationManager.notify(null, 1, notification);
  }

}
