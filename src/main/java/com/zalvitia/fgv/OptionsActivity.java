/*
 * Settings screen that hosts a PreferenceFragment showing the preferences from R.xml.options.
 */
package com.zalvitia.fgv;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen: theme, back-key mode and blank page, stored in the default preferences.
 */
public class OptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new OptionsFragment()).commit();
        }
    }

    public static class OptionsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.options);
        }
    }
}
