package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen for the keys that Settings reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
