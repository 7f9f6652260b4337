/*
 * Builds the About screen with a close button, a version line, two tappable link texts and an
 * optional donation section. The donation button gets a CopyIdClickListener holding the analytics
 * logger and a launch intent for another installed app. The section stays visible only when a
 * saved notification exists and that app can be launched.
 */
package eu.galledor.android.kaktus;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;

import app.notify.NotificationItem;

import app.ui.CopyIdClickListener;
import app.ui.NavClickListener;
import app.util.EventLogger;

public class AboutActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or the platform
        // throws.
        getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        EventLogger analytics = new EventLogger(FirebaseAnalytics.getInstance(this));

        findViewById(R.id.ib_close).setOnClickListener(new NavClickListener(this, 3));

        String version = "1.0.0";
        ((TextView)findViewById(R.id.tv_version)).setText(getString(R.string.about_version, version));
        ((TextView)findViewById(R.id.tv_privacy_policy_link)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.tv_sources_link)).setMovementMethod(LinkMovementMethod.getInstance());

        String institutionId = "700\u00A0123\u00A0456";
        View donationLayout = findViewById(R.id.ll_donation);
        ((TextView)findViewById(R.id.tv_donationText)).setText(getString(R.string.donation_text, institutionId));
        // getLaunchIntentForPackage returns null when that package is not installed or has no
        // launcher activity.
        final Intent intent = getPackageManager().getLaunchIntentForPackage("com.zentity.tmcz.kaktus");
        findViewById(R.id.bt_donate).setOnClickListener(new CopyIdClickListener(this, analytics, intent));
        // The listener may receive a null intent, but in that case the donation section is hidden.
        if (NotificationItem.load(this) == null || intent == null) {
            donationLayout.setVisibility(View.GONE);
        }
    }
}
