/*
 * Drives the main status screen. On creation it asks for the notification permission, checks
 * Google Play services, and, while a saved flag is unset, enqueues a topic subscription through
 * FcmSubscriptionWorker. It also schedules a 28-day periodic refresh once, shows the most recently
 * saved notification, and activates and fetches remote config. Two ReceiverStatus instances listen
 * for the local broadcasts "WorkerHasFinished" and "fcmMessageReceived"; onDestroy unregisters
 * both. Each resume rechecks whether app notifications are off and which unused-app restrictions
 * apply, delivering the latter to a hibernation card asynchronously.
 */
package eu.galledor.android.kaktus;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.activity.result.ActivityResultLauncher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.concurrent.futures.ResolvableFuture;

import androidx.core.app.ActivityCompat;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.core.os.ExecutorCompat;

import androidx.core.os.UserManagerCompat;

import eu.galledor.android.kaktus.fcm.FcmSubscriptionWorker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;

import androidx.work.ExistingPeriodicWorkPolicy;

import androidx.work.NetworkType;

import java.util.Date;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.Objects;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import java.util.concurrent.Executor;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.concurrent.TimeUnit;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import activityresult.OpenSettingsContract;

import app.notify.NotificationItem;

import app.ui.ButtonClickListener;
import app.ui.ListenerClickListener;
import app.ui.NavClickListener;
import app.ui.NotificationLongClickListener;
import app.ui.ReceiverStatus;
import app.ui.ResultCallback;

import app.prefs.Prefs;
import app.ui.ConfigActivatedListener;
import app.ui.FutureValueListener;
import app.ui.HibernationCardUpdater;
import app.util.Utils;

public class MainActivity extends AppCompatActivity {
    /**
     * All three launchers are registered in field initializers, so registration happens before the
     * activity is STARTED, as registerForActivityResult requires; registering later would throw.
     * Each reports to a ResultCallback on this activity with its own integer argument.
     */
    public final ActivityResultLauncher notificationSettingsLauncher =
            registerForActivityResult(new OpenSettingsContract(4), new ResultCallback(this, 0));
    public final ActivityResultLauncher hibernationSettingsLauncher =
            registerForActivityResult(new OpenSettingsContract(5), new ResultCallback(this, 1));
    public final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 2));
    public SemaphoreView statusView;
    public View notificationCard;
    public TextView lastNotificationDateView;
    public TextView lastNotificationTextView;
    /**
     * Assigned only when Play services are available and the subscription flag is unset; on other
     * paths it stays null.
     */
    public ReceiverStatus workerFinishedReceiver;
    public ReceiverStatus messageReceiver;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = (SemaphoreView)findViewById(R.id.tv_status);

        requestNotificationPermission();

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Zero means services are available. For the four listed codes a library error dialog is
        // shown with 9000 as its request code; any other nonzero code finishes the activity.
        if (resultCode != 0) {
            // Check for missing or updating Google Play Services here.
            if (resultCode == 1 || resultCode == 2 ||
                    resultCode == 3 || resultCode == 9) {
                Dialog errorDialog = apiAvailability
                        .getErrorDialog(this, resultCode, 9000, null);
                Objects.requireNonNull(errorDialog).show();
            } else {
                Log.i("DobijeckaLog", "This device is not supported. GooglePlayServices not available.");
                finish();
            }
            // This runs after either branch, so even after finish() the status view shows the
            // missing-services error.
            statusView.setError(R.string.status_missing_google_play_services);
        } else {
            // The flag defaults to false, so on first launch the subscription worker is always
            // enqueued.
            if (!Prefs.getPrefs(this).getBoolean("fcmTopicNotifications-1", false)) {
                statusView.setInfo(R.string.status_fcm_registration_in_progress);
                // The receiver is registered before the work is enqueued, so the worker's
                // broadcast cannot arrive before something is listening.
                workerFinishedReceiver = new ReceiverStatus(this, 0);
                LocalBroadcastManager.getInstance(this)
                        .registerReceiver(workerFinishedReceiver, new IntentFilter("WorkerHasFinished"));
                FcmSubscriptionWorker.enqueueSubscribeToTopics(this);
            } else {
                statusView.setOk(R.string.status_fcm_registered);
            }

            View statusLayout = findViewById(R.id.fl_status);
            statusLayout.setOnClickListener(new ListenerClickListener(this, statusLayout,1));

            long lastPeriodicWorkTime = Prefs.getPrefs(this)
                    .getLong("periodicSubscriptionRefresh-v3", 0);
            // The stored value is the time of scheduling. Zero, the default for an absent key,
            // means the work was never scheduled, so this block runs only until that preference is
            // written.
            if (0 == lastPeriodicWorkTime) {
                Log.d("DobijeckaLog", "Schedule periodic refresh for FCM topic subscriptions");
                WorkManager workManager = WorkManager.getInstance(this);
                long repeatInterval = 28;
                TimeUnit repeatIntervalTimeUnit = TimeUnit.DAYS;
                long flexInterval = 4;
                TimeUnit flexIntervalTimeUnit = TimeUnit.DAYS;
                Class<FcmSubscriptionWorker> workerClass = FcmSubscriptionWorker.class;
                // 28 days is 28 × 86,400,000 = 2,419,200,000 ms. The 4-day flex is the final
                // window of each period in which WorkManager may run the job.
                long intervalDuration = repeatIntervalTimeUnit.toMillis(repeatInterval);
                long flexDuration = flexIntervalTimeUnit.toMillis(flexInterval);
                // Runs need both a connected network and charging, so a rarely charged device can
                // push a refresh past 28 days.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresCharging(true)
                        .build();

                // An interval below 900000 ms (15 minutes) is raised to 900000. The 28-day value
                // passes unchanged.
                // The flex warnings cover values below 300000 ms or above the interval.
                // 345,600,000 ms is inside that range and triggers neither.
                PeriodicWorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(workerClass,
                        intervalDuration, TimeUnit.MILLISECONDS, flexDuration, TimeUnit.MILLISECONDS);

                requestBuilder.addTag("eu.galledor.android.kaktus.work.PERIODIC_REFRESH");

                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                long backoff = 120000;
                // Converting milliseconds to milliseconds leaves 120000 unchanged. With LINEAR
                // backoff a retry waits 2 minutes times the attempt count, e.g. 2, 4, then 6
                // minutes.
                long backoffDuration = timeUnit.toMillis(backoff);
                requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, backoffDuration, timeUnit);

                requestBuilder.setConstraints(constraints);

                PeriodicWorkRequest request = requestBuilder.build();
                // The unique name is the PERIODIC_REFRESH tag added to the request above.
                workManager.enqueueUniquePeriodicWork("eu.galledor.android.kaktus.work.PERIODIC_REFRESH",
                        ExistingPeriodicWorkPolicy.UPDATE, request);
                // The timestamp is written right after enqueueing so later launches skip this
                // block. UPDATE applies the new specification to any existing work of the same
                // name instead of adding a second one.
                Prefs.getPrefs(this).edit()
                        .putLong("periodicSubscriptionRefresh-v3", System.currentTimeMillis())
                        .apply();
            }
        }

        // These views must be assigned before updateLastNotification, which writes to them on the
        // next line.
        notificationCard = findViewById(R.id.cv_notification);
        lastNotificationDateView = (TextView) findViewById(R.id.tv_lastNotificationDate);
        lastNotificationTextView = (TextView) findViewById(R.id.tv_lastNotificationText);
        updateLastNotification();
        messageReceiver = new ReceiverStatus(this, 1);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("fcmMessageReceived"));

        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        // Within 3600 seconds of the last successful fetch, fetches are served from cache.
        builder.setMinimumFetchIntervalInSeconds(3600L);
        FirebaseRemoteConfigSettings settings = builder.build();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(settings);
        // activate runs before fetch, so it publishes values fetched during an earlier launch;
        // what the fetch below retrieves becomes active only at a later activate. The completion
        // listener runs on the main thread.
        Task activateTask = remoteConfig.activate();
        ConfigActivatedListener onActivated = new ConfigActivatedListener();
        Executor mainThreadExecutor = TaskExecutors.MAIN_THREAD;
        activateTask.addOnCompleteListener(mainThreadExecutor, onActivated);

        remoteConfig.fetch();

        findViewById(R.id.bt_app_settings).setOnClickListener(new NavClickListener(this, 1));
        findViewById(R.id.bt_app_hibernation).setOnClickListener(new NavClickListener(this, 2));
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Repeats the permission check whenever the activity returns from being stopped.
        requestNotificationPermission();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both checks run on every resume, so changes the user makes to notification or
        // hibernation settings outside the app are reflected on return.
        updateAppNotificationsCard();
        checkUnusedAppRestrictions();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(workerFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in order. A locked user, a device without the feature, or a target SDK below
     * 30 settles the future immediately. On API 30 and later the auto-revoke whitelist decides
     * between DISABLED and an API constant. Below 30 the future is chained to the core library's
     * asynchronous status.
     */
    public final void checkUnusedAppRestrictions() {
        ResolvableFuture<Integer> future = ResolvableFuture.create();
        if (!UserManagerCompat.isUserUnlocked(this)) {
            future.set(UnusedAppRestrictionsConstants.ERROR);
            Log.e("PackageManagerCompat", "User is in locked direct boot mode");
        } else if (!PackageManagerCompat.areUnusedAppRestrictionsAvailable(getPackageManager())) {
            future.set(UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE);
        } else if (getApplicationInfo().targetSdkVersion < 30) {
            future.set(UnusedAppRestrictionsConstants.ERROR);
            Log.e("PackageManagerCompat", "Target SDK version below API 30");
        } else if (Build.VERSION.SDK_INT >= 31) {
            if (getPackageManager().isAutoRevokeWhitelisted()) {
                future.set(UnusedAppRestrictionsConstants.DISABLED);
            } else {
                future.set(getApplicationInfo().targetSdkVersion >= 31 ? UnusedAppRestrictionsConstants.API_31 : UnusedAppRestrictionsConstants.API_30);
            }

        } else if (Build.VERSION.SDK_INT == 30) {
            future.set(getPackageManager().isAutoRevokeWhitelisted() ? UnusedAppRestrictionsConstants.DISABLED : UnusedAppRestrictionsConstants.API_30);
        } else {
            // Below API 30 the result arrives asynchronously through the backport service that
            // core binds.
            future.setFuture(PackageManagerCompat.getUnusedAppRestrictionsStatus(this));
        }

        HibernationCardUpdater cardUpdater = new HibernationCardUpdater(this);
        Executor executor;
        // The card updater touches views, so it needs the main thread. getMainExecutor exists only
        // from API 28, so older devices wrap a main-looper Handler instead.
        if (Build.VERSION.SDK_INT >= 28) {
            executor = ContextCompat.getMainExecutor(this);
        } else {
            Handler handler = new Handler(getMainLooper());
            executor = ExecutorCompat.create(handler);
        }
        // A listener added to an already completed future runs right away on the executor, so the
        // branches that set a value synchronously still reach the card updater.
        future.addListener(new FutureValueListener<>(future, cardUpdater), executor);
    }

    /**
     * The card is visible only while notifications are disabled for the whole app.
     */
    public final void updateAppNotificationsCard() {
        findViewById(R.id.cv_app_notifications).setVisibility(
                NotificationManagerCompat.from(this).areNotificationsEnabled()
                        ? View.GONE
                        : View.VISIBLE);
    }

    /**
     * With no saved item the date shows the current time, the text shows the "none" string, and a
     * card click navigates instead of acting on an item.
     */
    public final void updateLastNotification() {
        NotificationItem item = NotificationItem.load(this);
        if (item != null) {
            lastNotificationDateView.setText(Utils.formatDate(this, (Date) item.date));
            lastNotificationDateView.setOnLongClickListener(new NotificationLongClickListener(this, item));
            lastNotificationTextView.setText((String) item.body);
            notificationCard.setOnClickListener(new ListenerClickListener(this, item,0));
        } else {
            lastNotificationDateView.setText(Utils.formatDate(this, new Date()));
            lastNotificationTextView.setText(R.string.lastNotification_none);
            notificationCard.setOnClickListener(new NavClickListener(this, 0));
        }
    }

    /**
     * This does nothing below API 33 or once POST_NOTIFICATIONS is granted. If the system says a
     * rationale should be shown, as after an earlier denial, a dialog explains the request and its
     * button is handled by ButtonClickListener. Otherwise the system prompt is launched through
     * permissionLauncher.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.dialog_notifications_permission_title);
                dialogBuilder.setMessage(R.string.dialog_notifications_permission_message);
                ButtonClickListener okListener = new ButtonClickListener(1, this);
                dialogBuilder.setPositiveButton(R.string.dialog_notifications_permission_ok, okListener);
                dialogBuilder.create().show();
            } else {
                permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
