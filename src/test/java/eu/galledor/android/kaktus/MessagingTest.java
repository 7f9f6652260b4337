/*
 * Robolectric tests for the push-message path: each test hands MyFcmListenerService a bundle
 * shaped like a Firebase message, or calls its helpers, the notification receivers and the workers
 * directly. Each test then checks what the code left behind: preference entries, local broadcasts,
 * the notification posted under id 1, log lines tagged FirebaseAnalytics, and WorkManager jobs.
 * setUp builds a fresh application through TestHost and grants the notification permission. It
 * also starts recording local broadcasts and registers a browser for the top-up URI. Assertions
 * rely on deliver idling the main looper first, so that posted work such as broadcast delivery has
 * already run.
 */
package eu.galledor.android.kaktus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestListenableWorkerBuilder;

import app.prefs.Prefs;

import eu.galledor.android.kaktus.fcm.FcmSubscriptionWorker;
import eu.galledor.android.kaktus.fcm.MyFcmListenerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private Application app;
    private NotificationManager notificationManager;
    /**
     * JUnit makes a new instance for every test, so this list starts empty each time. It holds the
     * actions of recorded broadcasts in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws ReflectiveOperationException {
        // This must come before LocalBroadcastManager.getInstance below, so the receiver is
        // registered with this test's application and not one left from an earlier test.
        app = TestHost.newApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        // Granted so that showNotification can post;
        // notificationActionsFollowTheMessageAndNeedThePermission revokes it to check that nothing
        // is posted without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, duplicates included, so tests can compare the exact
                // list; the subscription test expects two identical entries.
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("fcmMessageReceived");
        filter.addAction("WorkerHasFinished");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // A browser, so that the View action has an activity to open.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/top-up")), browser);
    }

    /** Hands a message to the service as the messaging host does. */
    private void deliver(Bundle message) {
        // putExtras copies each entry of the bundle into the intent's extras, so the service sees
        // the test's keys as message data.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message);
        // create followed by startCommand with flags 0 and start id 1 runs the service through its
        // lifecycle as the system would start it.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        // Local broadcasts and other posted work run only when the main looper is idled; without
        // this, broadcasts could still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * sentTime is stored as a long when it is a Long and as a string otherwise, so tests can send
     * google.sent_time in either form. A non-String object would fail the cast, while null is
     * stored as a null string.
     */
    private static Bundle message(String text, Object sentTime) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "notification");
        bundle.putString("from", "/topics/notifications");
        // With null text the message key is absent, which
        // messageWithoutTextStoresNothingAndOtherTypesAreOnlyLogged uses.
        if (text != null) {
            bundle.putString("message", text);
        }
        bundle.putString("uri", "https://example.org/top-up");
        bundle.putString("start", "2026-12-15T10:00:00+0100");
        bundle.putString("end", "2026-12-15T20:00:00+0100");
        if (sentTime instanceof Long) {
            bundle.putLong("google.sent_time", (Long) sentTime);
        } else {
            bundle.putString("google.sent_time", (String) sentTime);
        }
        return bundle;
    }

    private static String[] actionTitles(Notification notification) {
        // Titles keep the action order, so assertArrayEquals also checks the order, for example
        // View, Postpone, Cancel.
        String[] titles = new String[NotificationCompat.getActionCount(notification)];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = NotificationCompat.getAction(notification, i).title.toString();
        }
        return titles;
    }

    private List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        // Analytics events are checked through the log lines ShadowLog captured under this tag.
        // Each call builds a new snapshot list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    private Notification shownNotification() {
        // Every test assumes the app posts under notification id 1. The result is null when
        // nothing was posted or the notification was cancelled.
        return shadowOf(notificationManager).getNotification(1);
    }

    @Test
    public void freshMessageIsStoredAnnouncedAndShown() {
        // The message is one minute old, so it counts as fresh, unlike the 13-hour message in the
        // next test.
        long sent = System.currentTimeMillis() - 60_000;
        Bundle bundle = message("Dobijecka dnes", sent);
        bundle.putString("google.delivered_priority", "normal");
        bundle.putString("google.original_priority", "high");
        deliver(bundle);

        // The long sent time is stored as given, here now minus 60000 ms.
        assertEquals(sent, Prefs.getPrefs(app).getLong("lastNotificationDate", 0));
        assertEquals("Dobijecka dnes", Prefs.getPrefs(app).getString("lastNotificationText", null));
        assertEquals("https://example.org/top-up", Prefs.getPrefs(app).getString("lastNotificationUri", null));
        assertEquals("/topics/notifications", Prefs.getPrefs(app).getString("lastNotificationFrom", null));
        assertTrue(Prefs.getPrefs(app).getLong("lastNotificationReceivedTime", 0) > 0);
        // Exactly one broadcast is expected per stored message.
        assertEquals(List.of("fcmMessageReceived"), broadcasts);

        Notification notification = shownNotification();
        assertEquals("dobijecka", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("dobijecka"));
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dobijecka dnes", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertArrayEquals(new String[] {"View", "Postpone", "Cancel"}, actionTitles(notification));

        List<String> events = analyticsEvents();
        // Two analytics lines are expected: the message event carrying its content type, then a
        // priority_changed event. The second fits delivered priority normal differing from
        // original priority high.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("content_type=notification"));
        assertTrue(events.get(1), events.get(1).contains("priority_changed"));
    }

    @Test
    public void staleOrUndatedMessageIsStoredButNotShown() {
        long sent = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13);
        // The sent time arrives as a numeric string and must still be stored as the same long
        // value.
        deliver(message("Vcerejsi", String.valueOf(sent)));
        assertEquals(sent, Prefs.getPrefs(app).getLong("lastNotificationDate", 0));
        assertEquals("Vcerejsi", Prefs.getPrefs(app).getString("lastNotificationText", null));
        assertEquals(List.of("fcmMessageReceived"), broadcasts);
        assertNull(shownNotification());

        deliver(message("Bez data", "not a number"));
        // The default of -1 makes the assertion prove that 0 was written for an unparsable sent
        // time, rather than the key being left out.
        assertEquals(0, Prefs.getPrefs(app).getLong("lastNotificationDate", -1));
        assertEquals("Bez data", Prefs.getPrefs(app).getString("lastNotificationText", null));
        assertNull(shownNotification());
    }

    @Test
    public void messageWithoutTextStoresNothingAndOtherTypesAreOnlyLogged() {
        // A current notification-type message without text must store nothing, broadcast nothing
        // and show nothing.
        deliver(message(null, System.currentTimeMillis()));
        assertFalse(Prefs.getPrefs(app).contains("lastNotificationText"));
        assertTrue(broadcasts.isEmpty());
        assertNull(shownNotification());

        Bundle other = new Bundle();
        other.putString("type", "info");
        other.putString("message", "Jina zprava");
        other.putString("google.priority", "high");
        deliver(other);
        assertFalse(Prefs.getPrefs(app).contains("lastNotificationText"));
        assertNull(shownNotification());
        // A non-notification type still yields one analytics line with its content type, and
        // nothing else.
        assertEquals(1, analyticsEvents().size());
        assertTrue(analyticsEvents().get(0).contains("content_type=info"));
    }

    @Test
    public void notificationActionsFollowTheMessageAndNeedThePermission() {
        MyFcmListenerService.showNotification(app, "Jen text", null, null, null);
        assertArrayEquals(new String[] {"Cancel"}, actionTitles(shownNotification()));
        MyFcmListenerService.showNotification(app, "Bez prohlizece", "https://example.org/none", "a", null);
        assertArrayEquals(new String[] {"Cancel"}, actionTitles(shownNotification()));

        // Clearing first keeps the notification posted above from hiding whether a new one was
        // posted.
        notificationManager.cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyFcmListenerService.showNotification(app, "Bez povoleni", null, null, null);
        assertNull(shownNotification());
    }

    private Intent actionIntent(String title) {
        Notification notification = shownNotification();
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
            if (action.title.toString().equals(title)) {
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        // Failing with the missing title makes a broken action list easy to spot in the report.
        throw new AssertionError("no action " + title);
    }

    @Test
    public void cancelActionRemovesTheNotification() {
        MyFcmListenerService.showNotification(app, "Zrusit", null, null, null);
        Intent cancel = actionIntent("Cancel");
        // The Intent copy constructor leaves cancel with its ID extra, so only the copy lacks it;
        // without an ID the receiver must leave the notification in place.
        Intent withoutId = new Intent(cancel);
        withoutId.removeExtra("eu.galledor.android.kaktus.extra.ID");
        new CancelNotificationReceiver().onReceive(app, withoutId);
        assertNotNull(shownNotification());
        new CancelNotificationReceiver().onReceive(app, cancel);
        assertNull(shownNotification());
    }

    /**
     * Formats the moment in the JVM's default zone, with its offset, in the ISO-like shape the
     * postpone receiver is given as START.
     */
    private static String isoDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(new Date(millis));
    }

    private List<WorkInfo> postponedWork() throws Exception {
        // WorkManager tags each request with its worker's class name, so this finds postponed
        // jobs. get() returns at once because TestHost runs work synchronously.
        return WorkManager.getInstance(app).getWorkInfosByTag(PostponeNotificationWorker.class.getName()).get();
    }

    @Test
    public void postponeActionSchedulesOrRefusesOrIgnores() throws Exception {
        // Computed before delivery; the later delay check allows 60 s of slack for the time spent
        // in between.
        long start = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        deliver(message("Odlozit", System.currentTimeMillis()));
        Intent postpone = actionIntent("Postpone");
        assertEquals(PostponeNotificationReceiver.class.getName(), postpone.getComponent().getClassName());

        new PostponeNotificationReceiver().onReceive(app,
                new Intent(postpone).putExtra("eu.galledor.android.kaktus.extra.START", "15. 12. 2026"));
        assertNotNull(shownNotification());
        assertTrue(postponedWork().isEmpty());

        new PostponeNotificationReceiver().onReceive(app,
                new Intent(postpone).putExtra("eu.galledor.android.kaktus.extra.START", isoDate(start)));
        // A start two hours ahead removes the notification and schedules a job delayed by roughly
        // two hours.
        assertNull(shownNotification());
        WorkInfo work = postponedWork().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(work.getInitialDelayMillis() > TimeUnit.HOURS.toMillis(2) - 60_000);
        // WorkInfo exposes no input data, so the input is read from WorkManager's database by the
        // work's id.
        Data input = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.getId().toString()).input;
        assertEquals("Odlozit", input.getString("KEY_MESSAGE"));
        assertEquals("https://example.org/top-up", input.getString("KEY_URI"));

        new PostponeNotificationReceiver().onReceive(app, new Intent(postpone)
                .putExtra("eu.galledor.android.kaktus.extra.START", isoDate(System.currentTimeMillis() - 60_000)));
        assertEquals("Odlozit", shownNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.error_cannot_postpone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postponedNotificationWorkerShowsTheMessage() throws Exception {
        ListenableWorker empty = TestListenableWorkerBuilder.from(app, PostponeNotificationWorker.class).build();
        // Without KEY_MESSAGE the worker fails and posts nothing.
        assertEquals(ListenableWorker.Result.failure(), empty.startWork().get());
        assertNull(shownNotification());

        // A null KEY_URI must still give success and a notification with the message text.
        Data input = new Data.Builder().putString("KEY_MESSAGE", "Pozdeji").putString("KEY_URI", null).build();
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, PostponeNotificationWorker.class)
                .setInputData(input).build();
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        assertEquals("Pozdeji", shownNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void subscriptionWorkerStoresTheTopicOrAsksForARetry() throws Exception {
        ListenableWorker online = TestListenableWorkerBuilder.from(app, FcmSubscriptionWorker.class).build();
        // Robolectric provides an active network by default, so this run stands for the online
        // case.
        assertEquals(ListenableWorker.Result.success(), online.startWork().get());
        assertTrue(Prefs.getPrefs(app).getBoolean("fcmTopicNotifications-1", false));
        assertTrue(Prefs.getPrefs(app).getLong("lastSubscriptionRefreshTime-v3", 0) > 0);

        // Preferences are cleared so the offline run cannot pass on values the online run stored.
        Prefs.getPrefs(app).edit().clear().commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListenableWorker offline = TestListenableWorkerBuilder.from(app, FcmSubscriptionWorker.class).build();
        // With no active network the worker asks for a retry and stores no topic flag.
        assertEquals(ListenableWorker.Result.retry(), offline.startWork().get());
        assertFalse(Prefs.getPrefs(app).getBoolean("fcmTopicNotifications-1", false));
        shadowOf(Looper.getMainLooper()).idle();
        // Both runs broadcast WorkerHasFinished, the retry included; idling delivers them.
        assertEquals(List.of("WorkerHasFinished", "WorkerHasFinished"), broadcasts);
    }

    @Test
    public void deletedMessagesEnqueueTheSubscriptionAgain() throws Exception {
        Bundle deleted = new Bundle();
        // A deleted_messages event carries no type or text; the expected reaction is one
        // re-enqueued subscription job.
        deleted.putString("message_type", "deleted_messages");
        deliver(deleted);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(FcmSubscriptionWorker.class.getName()).get();
        assertEquals(1, work.size());
    }
}
