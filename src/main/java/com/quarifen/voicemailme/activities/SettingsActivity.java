/*
 * The activity's whole content is a PreferenceFragment filled from R.xml.preferences, and the
 * framework saves each change itself.
 */
package com.quarifen.voicemailme.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.quarifen.voicemailme.R;

/**
 * The options, kept in the default SharedPreferences: flag_disable_msg_service,
 * flag_disable_text and t_call.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the FragmentManager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
