package net.solledor.collection.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import net.solledor.collection.R;
import net.solledor.collection.preference.SharedPrefUtils;

/**
 * Preferences, opened from the main screen's floating button: shows the user token that
 * MainActivity keeps in the default shared preferences.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        Preference token = new Preference(this);
        token.setTitle(R.string.user_token);
        token.setSummary(SharedPrefUtils.getString(this, "PREF_TOKEN"));
        screen.addPreference(token);
        setPreferenceScreen(screen);
    }
}
