/*
 * Builds the settings intent for one of two screens, chosen by id, and wraps whatever comes back
 * in an ActivityResult without reading it.
 */
package activityresult;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.IntentCompat;

/**
 * Opens this app's notification settings (id 4) or its unused-app-restrictions settings (id 5).
 */
public final class OpenSettingsContract extends ActivityResultContract<Void, ActivityResult> {
  public final int id;

  public OpenSettingsContract(int id) {
    this.id = id;
  }

  @Override
  public Intent createIntent(Context context, Void input) {
    String packageName = context.getPackageName();
    // Any id other than 5 falls through to the notification screens below.
    if (id == 5) {
      return IntentCompat.createManageUnusedAppRestrictionsIntent(context, packageName);
    }
    // Per-app notification settings exist only from API 26, so older devices get the app details
    // page, addressed by a package: URI built from the package name.
    if (Build.VERSION.SDK_INT >= 26) {
      return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
    }
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
  }

  @Override
  public ActivityResult parseResult(int resultCode, Intent intent) {
    // The code and the data pass through unchanged, so a cancelled settings screen still yields a
    // result.
    return new ActivityResult(intent, resultCode);
  }
}
