/*
 * Robolectric tests of MainActivity's start-up paths and of its cards, dialogs and broadcasts.
 * Most tests store preferences first, since the registration flag, the last message and the
 * refresh times change what a start shows. start() installs Play services before building the
 * activity, because a build without them shows the missing-services error. WorkManager's test
 * driver lets a test release the subscription worker's network constraint. The test then polls the
 * main looper until the status text changes.
 */
package eu.galledor.android.kaktus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.prefs.Prefs;

import com.google.android.gms.common.GoogleApiAvailability;

import eu.galledor.android.kaktus.fcm.FcmSubscriptionWorker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Every test takes its application from TestHost before anything is stored in its
        // preferences.
        app = TestHost.newApplication();
    }

    private MainActivity start() {
        // Play services must be installed before the build;
        // missingPlayServicesShowsErrorDialogAndStatus builds without this call.
        TestHost.installPlayServices(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void setRegistered() {
        // This flag makes a start count as already registered, so no one-time subscription work is
        // enqueued, as registeredAtOnceWhenTheFlagIsSet checks.
        Prefs.getPrefs(app).edit().putBoolean("fcmTopicNotifications-1", true).commit();
    }

    private void storeMessage(String text, String uri) {
        // The dates are epoch milliseconds; the receipt time is 60 000 ms, one minute, after the
        // sent date.
        Prefs.getPrefs(app).edit().putString("lastNotificationText", text).putString("lastNotificationUri", uri)
                .putLong("lastNotificationDate", 1_700_000_000_000L)
                .putLong("lastNotificationReceivedTime", 1_700_000_060_000L).commit();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bothScreensOpen() {
        MainActivity main = start();
        assertTrue(shown(main, R.id.tv_status));
        // AboutActivity is built directly, not reached through MainActivity's menu.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_version, "1.0.0"), ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void missingPlayServicesShowsErrorDialogAndStatus() {
        // No installPlayServices call here, so the device lacks Play services.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.status_missing_google_play_services), text(activity, R.id.tv_status));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is matched on part of its wording only.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("not installed"));
        // The error does not close the activity.
        assertFalse(activity.isFinishing());
    }

    /**
     * Exactly one one-time subscription work item must exist at this point.
     */
    private WorkInfo subscriptionWork() throws Exception {
        List<WorkInfo> infos = oneTimeSubscriptionWork();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    private List<WorkInfo> oneTimeSubscriptionWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(FcmSubscriptionWorker.class.getName()).get();
        // WorkManager tags work with its worker's class name, so periodic work for the same worker
        // shows up too; dropping items with periodicity info leaves only the one-time work.
        infos.removeIf(info -> info.getPeriodicityInfo() != null);
        return infos;
    }

    private void runSubscriptionWork(MainActivity activity) throws Exception {
        WorkInfo work = subscriptionWork();
        // The work must require a connected network; the driver then reports its constraints as
        // met, with no real network.
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        // The first loop runs until the work has finished or is back in ENQUEUED, as retrying work
        // is; up to 100 passes of 20 ms.
        for (int i = 0; i < 100 && !subscriptionWork().getState().isFinished()
                && subscriptionWork().getState() != WorkInfo.State.ENQUEUED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The second loop runs until the status text leaves the in-progress string, draining the
        // looper so the activity's handling can run.
        for (int i = 0; i < 100 && text(activity, R.id.tv_status).equals(app.getString(R.string.status_fcm_registration_in_progress)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registrationTurnsRegisteredWhenTheWorkerSubscribed() throws Exception {
        MainActivity activity = start();
        // Right after start, registration is in progress and the work waits for its network
        // constraint.
        assertEquals(app.getString(R.string.status_fcm_registration_in_progress), text(activity, R.id.tv_status));
        assertEquals(WorkInfo.State.ENQUEUED, subscriptionWork().getState());
        runSubscriptionWork(activity);
        // By now the dobijecka channel must exist as well.
        assertEquals(app.getString(R.string.status_fcm_registered), text(activity, R.id.tv_status));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("dobijecka"));
    }

    @Test
    public void registrationErrorWhenTheSubscriptionFailed() throws Exception {
        // With no active network info the subscription fails, even though the driver marks the
        // constraint as met; the flag must stay unset.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        runSubscriptionWork(activity);
        assertEquals(app.getString(R.string.status_fcm_registration_error), text(activity, R.id.tv_status));
        assertFalse(Prefs.getPrefs(app).getBoolean("fcmTopicNotifications-1", false));
    }

    @Test
    public void registeredAtOnceWhenTheFlagIsSet() throws Exception {
        setRegistered();
        MainActivity activity = start();
        assertEquals(app.getString(R.string.status_fcm_registered), text(activity, R.id.tv_status));
        // No worker means no receiver for its finish broadcast.
        assertNull(activity.workerFinishedReceiver);
        assertTrue(oneTimeSubscriptionWork().isEmpty());
    }

    @Test
    public void periodicRefreshIsScheduledOnce() throws Exception {
        setRegistered();
        start();
        String name = "eu.galledor.android.kaktus.work.PERIODIC_REFRESH";
        // Exactly one item may exist under the unique name.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getTags().contains(name));
        // The WorkSpec in WorkManager's database holds the interval, flex, backoff and constraints
        // checked below.
        WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString());
        // A 28-day interval that may run in the last 4 days of each; linear backoff from 120 000
        // ms, two minutes; network required.
        assertEquals(TimeUnit.DAYS.toMillis(28), spec.intervalDuration);
        assertEquals(TimeUnit.DAYS.toMillis(4), spec.flexDuration);
        assertEquals(androidx.work.BackoffPolicy.LINEAR, spec.backoffPolicy);
        assertEquals(120000, spec.backoffDelayDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        long scheduled = Prefs.getPrefs(app).getLong("periodicSubscriptionRefresh-v3", 0);
        assertTrue(scheduled > 0);

        // After cancelling, the test expects a new start to leave the cancelled work alone and the
        // stored time unchanged.
        WorkManager.getInstance(app).cancelUniqueWork(name).getResult().get();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getState());
        assertEquals(scheduled, Prefs.getPrefs(app).getLong("periodicSubscriptionRefresh-v3", 0));
    }

    @Test
    public void storedMessageIsShownAndOpensItsPage() {
        setRegistered();
        storeMessage("Dobijecka dnes", "https://example.org/top-up");
        MainActivity activity = start();
        assertEquals("Dobijecka dnes", text(activity, R.id.tv_lastNotificationText));
        // The date text is only checked to be non-empty, because its format follows the device
        // locale.
        assertFalse(text(activity, R.id.tv_lastNotificationDate).isEmpty());

        activity.findViewById(R.id.cv_notification).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/top-up", opened.getDataString());

        // A long click on the date opens a dialog whose message must end with the message text in
        // parentheses.
        activity.findViewById(R.id.tv_lastNotificationDate).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.endsWith(" (Dobijecka dnes)"));
    }

    @Test
    public void withoutMessageTheCardOpensTheFixedPageAndTheBroadcastRefreshesIt() {
        setRegistered();
        MainActivity activity = start();
        // With no stored message, the card still opens a fixed page.
        assertEquals(app.getString(R.string.lastNotification_none), text(activity, R.id.tv_lastNotificationText));
        activity.findViewById(R.id.cv_notification).performClick();
        assertEquals("https://www.mujkaktus.cz/chces-pridat", shadowOf(app).getNextStartedActivity().getDataString());

        // A message stored without a URI, plus the local broadcast, must refresh the text once the
        // looper drains; the card still opens the fixed page.
        storeMessage("Nova zprava", null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fcmMessageReceived"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nova zprava", text(activity, R.id.tv_lastNotificationText));
        activity.findViewById(R.id.cv_notification).performClick();
        assertEquals("https://www.mujkaktus.cz/chces-pridat", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationsCardOpensTheSettingsAndTheResultRefreshesIt() {
        setRegistered();
        // Notifications are off at start, so the card asking to turn them on is shown.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = start();
        assertTrue(shown(activity, R.id.cv_app_notifications));

        activity.findViewById(R.id.bt_app_settings).performClick();
        // On this API level the contract builds the per-app notification settings intent for the
        // package.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // The result arrives after notifications are turned on and must hide the card.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertFalse(shown(activity, R.id.cv_app_notifications));
    }

    @Test
    public void hibernationCardFollowsTheRestrictionsStatus() {
        setRegistered();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestHost.installPlayServices(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        MainActivity activity = controller.setup().get();
        // An extra drain of the main looper lets the restrictions status arrive before the card is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.cv_app_hibernation));

        activity.findViewById(R.id.bt_app_hibernation).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The hibernation intent carries the package in its data URI.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());

        // Being allowlisted for auto-revoke turns the restrictions off, so even a cancelled result
        // must hide the card.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(activity, R.id.cv_app_hibernation));
    }

    @Test
    public void permissionRationaleDialogRequestsThePermission() {
        setRegistered();
        // The platform is told that a rationale should be shown, so the activity first explains in
        // a dialog and requests nothing yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_notifications_permission_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Only the dialog's positive button leads to the POST_NOTIFICATIONS request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startActivatesAndFetchesRemoteConfig() {
        setRegistered();
        start();
        // Draining the looper lets the activation and fetch tasks complete and log.
        shadowOf(Looper.getMainLooper()).idle();
        // First start: nothing has been fetched yet, so activation changes nothing, and the fetch
        // then succeeds.
        assertTrue(lastLog("DobijeckaLog").endsWith("updated: false"));
        assertTrue(lastLog("FirebaseRemoteConfig").startsWith("Fetched"));
        // The next start activates that fetch; the minimum interval of an hour holds back a new one.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastLog("DobijeckaLog").endsWith("updated: true"));
        assertTrue(lastLog("FirebaseRemoteConfig").contains("less than 3600 s"));
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void aboutMenuOpensTheAboutScreen() {
        setRegistered();
        MainActivity activity = start();
        // clickMenuItem returns true when the item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyUnregistersBothReceivers() {
        // Not registered, so this start also registers the worker-finished receiver.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestHost.installPlayServices(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        MainActivity activity = controller.setup().get();
        // After destroy, neither broadcast may reach the activity: the text and the status keep
        // their start values.
        controller.pause().stop().destroy();
        storeMessage("Po zavreni", null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fcmMessageReceived"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("WorkerHasFinished"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lastNotification_none), text(activity, R.id.tv_lastNotificationText));
        assertEquals(app.getString(R.string.status_fcm_registration_in_progress), text(activity, R.id.tv_status));

        // A second cycle with the flag set checks that destroy copes when the worker receiver was
        // never registered.
        setRegistered();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }

    private MainActivity openDebugDialog() {
        setRegistered();
        // The refresh time and the flag supply the dialog's date and subscribed values.
        Prefs.getPrefs(app).edit().putLong("lastSubscriptionRefreshTime-v3", 1_700_000_000_000L).commit();
        MainActivity activity = start();
        View status = activity.findViewById(R.id.fl_status);
        // A plain click comes first, then the long click that opens the debug-info dialog.
        status.performClick();
        status.performLongClick();
        return activity;
    }

    @Test
    public void debugInfoCopiesTheLoadedJson() throws Exception {
        openDebugDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stays disabled until the token has loaded, so its state shows that
        // the block has finished.
        for (int i = 0; i < 100 && !dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The clip's label is the dialog title, and its text is JSON with the instance ID and the
        // subscribed flag.
        assertEquals(app.getString(R.string.dialog_debug_info_title), clipboard.getPrimaryClip().getDescription().getLabel());
        JSONObject json = new JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        String id = json.getString("instanceId");
        assertFalse(id.isEmpty());
        assertTrue(json.getBoolean("subscribed"));
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(id));
        // Copying leaves the dialog open.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void debugInfoCopyBeforeTheLoadOnlyToasts() {
        openDebugDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without draining the looper the token has not loaded yet, so copy only shows a toast and
        // the clipboard stays empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_debug_info_copy_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }
}
