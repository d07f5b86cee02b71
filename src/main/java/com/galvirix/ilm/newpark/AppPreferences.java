package com.galvirix.ilm.newpark;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value access to the "INSP_PREF" preferences, the same file LoginActivity writes directly.
 */
public class AppPreferences {

    private static final String PREF_NAME = "INSP_PREF";
    public static boolean LOCATION_SERVICE_START = false;
    private static AppPreferences instance;
    private Context context;
    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Made again only when the application context changes, otherwise one instance;
     * callers without a context (a detached fragment, a service before onCreate sets it) get it too.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null || context != null && instance.context != context.getApplicationContext()) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public void store(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void store(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void store(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key was never stored.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * The only int read is IMAGE_COMPRESSION_PERCENTAGE, so an unset value means full quality.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 100);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean has(String key) {
        return preferences.contains(key);
    }

    public void clearAll() {
        preferences.edit().clear().apply();
    }
}
