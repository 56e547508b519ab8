package com.zalvitia.fgv;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the default SharedPreferences, which the settings screen writes and the other screens read.
 */
public class MyApp extends Application {
    SharedPreferences m_sp;

    @Override
    public void onCreate() {
        super.onCreate();
        m_sp = PreferenceManager.getDefaultSharedPreferences(this);
        Util.createToast(this);
        // The theme is stored as a string of its number. An unset preference means theme 0.
        String theme = m_sp.getString(Util.PREF_THEME, null);
        Util.setTheme(theme != null ? Integer.parseInt(theme) : 0);
    }
}
