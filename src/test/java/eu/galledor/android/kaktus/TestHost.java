/*
 * newApplication clears LocalBroadcastManager's cached instance through reflection, then gives the
 * application Robolectric made for the test a WorkManager that runs its work synchronously.
 * installPlayServices registers an enabled package under the Play services name with the given
 * versionCode. The GoogleApiAvailability stub then reads that package from the package manager.
 */
package eu.galledor.android.kaktus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;

/**
 * The device's part in the tests: a fresh application for each test, and Play services.
 */
final class TestHost {
    /**
     * LocalBroadcastManager keeps the first application it saw for the whole process; each test
     * starts one of its own, as Android starts each process.
     */
    static Application newApplication() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; the next getInstance call then binds
        // to the current application.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return app;
    }

    static void installPlayServices(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Marked enabled so the stub's check reports SUCCESS or SERVICE_VERSION_UPDATE_REQUIRED
        // from versionCode, rather than SERVICE_DISABLED.
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
