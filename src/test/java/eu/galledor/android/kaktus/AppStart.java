/*
 * Running main executes the single start test through JUnit, so Robolectric sets up the Android
 * environment. The test prepares the device state and builds MainActivity, then waits for the
 * status to leave the in-progress text. After that it prints the status, the last message and the
 * two cards.
 */
package eu.galledor.android.kaktus;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Not a test: starts the app under Robolectric, its host here, as a user opens it, and prints what
 * the main screen shows. The host's part is a device with Play services installed that starts
 * WorkManager through androidx.startup, as Android does, and is online.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        // Failures go to stderr with their traces, and the exit code is 0 only when the run
        // succeeded.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        TestHost.installPlayServices(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // An online device: its active network is validated, as WorkManager's network check asks.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network the shadow reports as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The authority is the package name plus .androidx-startup, the one InitializationProvider
        // is declared under by default.
        Robolectric.setupContentProvider(InitializationProvider.class, "eu.galledor.android.kaktus.androidx-startup");

        // Everything above happens before the activity is built; MainActivityTest shows that a
        // start without Play services ends in an error status instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The registration worker runs in the background; its result reaches the screen.
        for (int i = 0; i < 100 && activity.statusView.getText().equals(
                activity.getString(R.string.status_fcm_registration_in_progress)); i++) {
            // Each pass waits 100 ms and then drains the main looper, so results posted to the
            // main thread reach the view; at most 100 passes, about ten seconds.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out, this still prints the in-progress text rather than failing.
        System.out.println("Status: " + activity.statusView.getText());
        System.out.println("Last message: " + activity.lastNotificationDateView.getText()
                + " | " + activity.lastNotificationTextView.getText());
        System.out.println("Card 'turn on notifications': " + shown(activity, R.id.cv_app_notifications));
        System.out.println("Card 'keep the app active': " + shown(activity, R.id.cv_app_hibernation));
    }

    private static String shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
