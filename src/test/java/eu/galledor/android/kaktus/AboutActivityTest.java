/*
 * Robolectric tests of AboutActivity: the version text, the clickable links and the donation
 * block. The tests expect the block to appear only when both a stored message and a launchable
 * bank app exist. Its button copies an ID, opens that app and logs an analytics event.
 */
package eu.galledor.android.kaktus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.prefs.Prefs;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * The package that installBankApp makes resolvable; the started activity must belong to it.
     */
    private static final String BANK = "com.zentity.tmcz.kaktus";
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = TestHost.newApplication();
    }

    private void installBankApp() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = BANK;
        launcher.activityInfo.name = BANK + ".Main";
        // Registers a launcher activity for the package, so a MAIN/LAUNCHER query limited to that
        // package finds one match.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BANK), launcher);
    }

    private void storeMessage() {
        // commit writes synchronously, so the activity built next already reads the message.
        Prefs.getPrefs(app).edit().putString("lastNotificationText", "Dobijecka").commit();
    }

    @Test
    public void aboutScreenShowsVersionLinksAndDonation() {
        storeMessage();
        installBankApp();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNull(activity.getSupportActionBar());
        assertEquals("Version 1.0.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_privacy_policy_link)).getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((TextView) activity.findViewById(R.id.tv_sources_link)).getMovementMethod() instanceof LinkMovementMethod);
        // The text is formatted with the ID grouped by non-breaking spaces, so the number cannot
        // wrap across lines.
        assertEquals(app.getString(R.string.donation_text, "700\u00A0123\u00A0456"),
                ((TextView) activity.findViewById(R.id.tv_donationText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_donation).getVisibility());

        // One click must do three things, each checked below: fill the clipboard, start the bank
        // app and log the analytics event.
        activity.findViewById(R.id.bt_donate).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("700000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BANK, started.getComponent().getPackageName());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Robolectric's log captures FirebaseAnalytics output, so the last entry under that tag
        // should name the event.
        assertTrue(events.get(events.size() - 1).msg.contains("donation_id_copied"));

        // The close button finishes the activity.
        activity.findViewById(R.id.ib_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void donationIsHiddenWithoutTheBankAppOrAMessage() {
        storeMessage();
        // A stored message but no bank app: the block stays hidden.
        AboutActivity withoutApp = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, withoutApp.findViewById(R.id.ll_donation).getVisibility());

        // Clearing the preferences removes the message; with the app installed, the block must
        // still be hidden.
        Prefs.getPrefs(app).edit().clear().commit();
        installBankApp();
        AboutActivity withoutMessage = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, withoutMessage.findViewById(R.id.ll_donation).getVisibility());
    }
}
