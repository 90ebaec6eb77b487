/*
 * Inflates the privacy policy layout and does nothing else; the about dialog's privacy link opens
 * it, per MainSettingsActivityTest.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the privacy policy's text.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }
}
