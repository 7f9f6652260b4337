package eu.galledor.android.kaktus;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.a_2;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import b8.c1_2;

import c2.e0_2;
import c2.e_2;
import c2.y_2;

import c6.c_2;

import d1.x_2;

import d2.s_2;
import d2.u_2;
import d2.w_2;

import d4.p2_2;

import eu.galledor.android.kaktus.fcm.FcmSubscriptionWorker;

import activityresult.d_2;

import g3.f_2;
import g3.g;

import h4.n_2;

import i.k_2;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import k1.b_2;

import m2.o_2;

import n2.j;

import app.ui.ButtonClickListener;
import app.ui.ListenerClickListener;
import app.ui.NavClickListener;
import app.ui.NotificationLongClickListener;
import app.ui.ReceiverStatus;
import app.ui.ResultCallback;

import r6.l_2;
import r6.v_2;

public class MainActivity extends k_2 {
    public final d_2 firstResultLauncher =
            k(new x_2(4), new ResultCallback(this, 0));
    public final d_2 secondResultLauncher =
            k(new x_2(5), new ResultCallback(this, 1));
    public final d_2 permissionLauncher =
            k(new x_2(2), new ResultCallback(this, 2));
    public SemaphoreView statusView;
    public View notificationCard;
    public TextView lastNotificationDateView;
    public TextView lastNotificationTextView;
    public ReceiverStatus workerFinishedReceiver;
    public ReceiverStatus messageReceiver;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = (SemaphoreView)findViewById(R.id.tv_status);

        requestNotificationPermission();

        f_2 instance = f_2.d;
        int resultCode = instance.b(this, g.a);
        if (resultCode != 0) {
            // Check for missing or updating Google Play Services here.
            if (resultCode == 1 || resultCode == 2 ||
                    resultCode == 3 || resultCode == 9) {
                Dialog errorDialog = instance
                        .c(this, resultCode, 9000, null);
                Objects.requireNonNull(errorDialog).show();
            } else {
                Log.i("DobijeckaLog", "This device is not supported. GooglePlayServices not available.");
                finish();
            }
            // finish() does not return from onCreate, so the error status is set in both branches,
            // including the one that closes the activity.
            statusView.setError(R.string.status_missing_google_play_services);
        } else {
            if (!r3.f_2.s(this).getBoolean("fcmTopicNotifications-1", false)) {
                statusView.setInfo(R.string.status_fcm_registration_in_progress);
                // The receiver is registered before the worker is enqueued, so a finish signal
                // sent right after enqueueing already has a listener. This is the only assignment
                // of workerFinishedReceiver, so it stays null on every other path.
                workerFinishedReceiver = new ReceiverStatus(this, 0);
                b_2.a(this)
                        .b(workerFinishedReceiver, new IntentFilter("WorkerHasFinished"));
                FcmSubscriptionWorker.enqueueSubscribeToTopics(this);
            } else {
                statusView.setOk(R.string.status_fcm_registered);
            }

            View statusLayout = findViewById(R.id.fl_status);
            statusLayout.setOnClickListener(new ListenerClickListener(this, statusLayout,1));

            long lastPeriodicWorkTime = r3.f_2.s(this)
                    .getLong("periodicSubscriptionRefresh-v3", 0);
            // A stored value of 0 means scheduling has never happened. The current time is written
            // at the end of this block, so later launches skip enqueueing again.
            if (0 == lastPeriodicWorkTime) {
                Log.d("DobijeckaLog", "Schedule periodic refresh for FCM topic subscriptions");
                s_2 workManager = s_2.S(this);
                long repeatInterval = 28;
                TimeUnit repeatIntervalTimeUnit = TimeUnit.DAYS;
                long flexInterval = 4;
                TimeUnit flexIntervalTimeUnit = TimeUnit.DAYS;
                Class<FcmSubscriptionWorker> lClass = FcmSubscriptionWorker.class;
                // 28 days is 2,419,200,000 ms and 4 days is 345,600,000 ms.
                long intervalDuration = repeatIntervalTimeUnit.toMillis(repeatInterval);
                long flexDuration = flexIntervalTimeUnit.toMillis(flexInterval);
                LinkedHashSet contentUriTriggers = new LinkedHashSet<>();
                Set triggers = Build.VERSION.SDK_INT >= 24 ? l_2.z0(contentUriTriggers) : v_2.m;
                e_2 constraints = new e_2(new n2.f_2(null), 2, true, false, false, false, -1, -1, triggers);

                y_2 task = new y_2(lClass, 1);
                o_2 workSpec = task.c;
                long interval = intervalDuration;
                long flex = flexDuration;
                workSpec.getClass();
                String tag = o_2.y;
                // An interval below 900000 ms (15 minutes) is raised to 900000. The 28-day value
                // passes unchanged.
                if (interval < 900000) {
                    c2.x_2.e().h(tag, "Interval duration lesser than minimum allowed value; Changed to 900000");
                }
                long coerceAtLeast = interval < 900000 ? 900000L : interval;
                long millis = flex;
                // The flex warnings cover values below 300000 ms or above the interval.
                // 345,600,000 ms is inside that range and triggers neither.
                if (millis < 300000) {
                    c2.x_2.e().h(tag, "Flex duration lesser than minimum allowed value; Changed to 300000");
                }
                if (millis > coerceAtLeast) {
                    c2.x_2.e().h(tag, "Flex duration greater than interval duration; Changed to " + interval);
                }
                workSpec.h = coerceAtLeast;
                workSpec.i = a_2.c(millis, 300000, coerceAtLeast);

                task.d.add("eu.galledor.android.kaktus.work.PERIODIC_REFRESH");

                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                long backoff = 120000;
                e7.i_2.e(timeUnit, "timeUnit");
                task.a_3 = true;
                workSpec.l = 1;
                long backoffDuration = timeUnit.toMillis(backoff);
                // The warnings mark the bounds of 10000 ms and 18000000 ms. 120000 ms (2 minutes)
                // lies inside them and stays unchanged.
                if (backoffDuration > 18000000) {
                    c2.x_2.e().h(tag, "Backoff delay duration exceeds maximum value");
                }
                if (backoffDuration < 10000) {
                    c2.x_2.e().h(tag, "Backoff delay duration less than minimum value");
                }
                workSpec.m = a_2.c(backoffDuration, 10000, 18000000);

                task.c.j_2 = constraints;

                e0_2 request = (e0_2) task.a();
                c2.l_2 tracer = workManager.b.m;
                // The name embeds the PERIODIC_REFRESH tag added to the task above.
                String str = "enqueueUniquePeriodic_eu.galledor.android.kaktus.work.PERIODIC_REFRESH";
                j serialExecutor = (j) workManager.d.m;
                e7.i_2.d(serialExecutor, "workTaskExecutor.serialTaskExecutor");
                m2.f_2.l(tracer, str, serialExecutor, new w_2(workManager, 0, request));
                r3.f_2.s(this).edit()
                        .putLong("periodicSubscriptionRefresh-v3", System.currentTimeMillis())
                        .apply();
            }
        }

        notificationCard = findViewById(R.id.cv_notification);
        lastNotificationDateView = (TextView) findViewById(R.id.tv_lastNotificationDate);
        lastNotificationTextView = (TextView) findViewById(R.id.tv_lastNotificationText);
        updateLastNotification();
        messageReceiver = new ReceiverStatus(this, 1);
        b_2.a(this).b(messageReceiver,
                new IntentFilter("fcmMessageReceived"));

        c6.d_2 builder = new c6.d_2();
        // This is used only as the fallback when no stored minimum_fetch_interval_in_seconds
        // exists.
        long defaultFetchInterval = d6.i_2.i;
        // This sets a minimum fetch interval of 3600 seconds, i.e. one hour.
        builder.a = 3600L;
        c6.d_2 settings = new c6.d_2();
        settings.a = builder.a;
        c_2 remoteConfig = ((c6.i_2)l4.g.c().b(c6.i_2.class)).a();
        u_2.e(remoteConfig.b, new c6.a_2(remoteConfig, 0, settings));
        n_2 fetch = remoteConfig.c.b();
        n_2 activate = remoteConfig.d.b();
        n_2 activateTask = u_2.u(fetch, activate)
                .f(remoteConfig.b, new a3.h_2(remoteConfig, fetch, activate, 4));
        a3.g onActivated = new a3.g(this, 9, remoteConfig);
        p2_2 mainThreadExecutor = h4.h_2.a;
        activateTask.b.d(new h4.k_2(mainThreadExecutor, onActivated));
        activateTask.q();

        d6.i_2 remoteConfigData = remoteConfig.e;
        long fetchTimeoutInSeconds = remoteConfigData.g.a.getLong("minimum_fetch_interval_in_seconds", defaultFetchInterval);
        // The map is copied, so adding the fetch-type header does not change remoteConfigData.h.
        Map<String, String> headers = new HashMap<>(remoteConfigData.h);
        headers.put("X-Firebase-RC-Fetch-Type", "BASE/1");
        n_2 fetchTask = remoteConfigData.e.b()
                .f(remoteConfigData.c, new a3.j(remoteConfigData, fetchTimeoutInSeconds, headers));
        fetchTask.k(t4.j.INSTANCE, new a3.f_2(8));

        findViewById(R.id.bt_app_settings).setOnClickListener(new NavClickListener(this, 1));
        findViewById(R.id.bt_app_hibernation).setOnClickListener(new NavClickListener(this, 2));
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // onCreate does not run when a stopped activity is restarted, so the permission check is
        // repeated here.
        requestNotificationPermission();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both checks rerun on every resume, so the screen reflects settings the user changed
        // while the activity was in the background.
        updateAppNotificationsCard();
        checkUnusedAppRestrictions();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // workerFinishedReceiver is null unless onCreate started a subscription.
        b_2.a(this).d(workerFinishedReceiver);
        b_2.a(this).d(messageReceiver);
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

    public final void checkUnusedAppRestrictions() {
        v.n_2 future = new v.n_2();
        // The checks run in order and the first match completes the future. Later branches rely on
        // earlier ones having failed; for example, the SDK 30 branch is reached only when the
        // target SDK is at least 30.
        if (!l4.b_2.u(this)) {
            future.j(0);
            Log.e("PackageManagerCompat", "User is in locked direct boot mode");
        } else if (!f0.f_2.a(getPackageManager())) {
            future.j(1);
        } else if (getApplicationInfo().targetSdkVersion < 30) {
            future.j(0);
            Log.e("PackageManagerCompat", "Target SDK version below API 30");
        } else if (Build.VERSION.SDK_INT >= 31) {
            if (!f0.e_2.a(this)) {
                future.j(2);
            } else {
                future.j(getApplicationInfo().targetSdkVersion >= 31 ? 5 : 4);
            }

        } else if (Build.VERSION.SDK_INT == 30) {
            future.j(f0.e_2.a(this) ? 4 : 2);
        } else {
            // Below API 30 the result arrives asynchronously through a bound service. A new
            // connection is created on every call, so the bound-once check below cannot fire here.
            f0.h_2 connection = new f0.h_2(this);
            future.a(new a5.s_2(7, connection), Executors.newSingleThreadExecutor());

            if (connection.o) {
                throw new IllegalStateException("Each UnusedAppRestrictionsBackportServiceConnection can only be bound once.");
            }
            connection.o = true;
            connection.m = future;
            Intent serviceIntent = new Intent("android.support.unusedapprestrictions.action.CustomUnusedAppRestrictionsBackportService")
                    .setPackage(f0.f_2.e(getPackageManager()));
            bindService(serviceIntent, connection, 1);
        }

        i9.k_2 uiActivityHelper = new i9.k_2(12, this);
        Executor executor;
        if (Build.VERSION.SDK_INT >= 28) {
            executor = f0.d_2.a(this);
        } else {
            // Below API 28 the callback is posted through a Handler on the main looper, so it runs
            // on the UI thread.
            Handler handler = new Handler(getMainLooper());
            executor = new l0.b_2(handler, 0);
        }
        future.a(new k4.d_2(future,0, uiActivityHelper), executor);
    }

    public final void updateAppNotificationsCard() {
        findViewById(R.id.cv_app_notifications).setVisibility(
                p3.a_2.m(this).a()
                        ? View.GONE
                        : View.VISIBLE);
    }

    public final void updateLastNotification() {
        c1_2 n = m2.f_2.m(this);
        if (n != null) {
            lastNotificationDateView.setText(l4.b_2.o(this, (Date) n.n));
            lastNotificationDateView.setOnLongClickListener(new NotificationLongClickListener(this, n));
            lastNotificationTextView.setText((String) n.q);
            notificationCard.setOnClickListener(new ListenerClickListener(this, n,0));
        } else {
            // With no stored notification, the date line shows the current time instead.
            lastNotificationDateView.setText(l4.b_2.o(this, new Date()));
            lastNotificationTextView.setText(R.string.lastNotification_none);
            notificationCard.setOnClickListener(new NavClickListener(this, 0));
        }
    }

    public final void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= 33 &&
                f0.f_2.b(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // When this returns true, a dialog is shown first instead of the system prompt.
            // Otherwise the permission is requested directly.
            if (android.support.v4.media.b_2.p(this)) {
                a5.n_2 dialogBuilder = new a5.n_2(this);
                i.e_2 params = (i.e_2) dialogBuilder.b;
                params.d = params.a.getText(R.string.dialog_notifications_permission_title);
                params.f = params.a.getText(R.string.dialog_notifications_permission_message);
                ButtonClickListener okListener = new ButtonClickListener(1, this);
                params.g = params.a.getText(R.string.dialog_notifications_permission_ok);
                params.h = okListener;
                dialogBuilder.a().show();
            } else {
                permissionLauncher.H(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
