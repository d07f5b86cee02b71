/*
 * Sets up the app process: it turns on multidex before anything else runs, stores itself as a
 * static instance, and sets the default Realm database configuration once at startup.
 */
package com.galvirix.ilm.newpark;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.orm.SugarApp;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class SugarApplication extends SugarApp {

    private static SugarApplication mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must run in attachBaseContext, before onCreate, so that classes stored in secondary
        // dex files can be loaded.
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        setupRealm();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized SugarApplication getInstance() {
        return mInstance;
    }


    private void setupRealm() {
        try {
            Realm.init(getApplicationContext());
            // If the stored schema does not match version 1, the local Realm file is deleted
            // instead of migrated, so its data is lost; the file is also compacted at each launch.
            RealmConfiguration config = new RealmConfiguration.Builder().schemaVersion(1).deleteRealmIfMigrationNeeded().compactOnLaunch().build();
            Realm.setDefaultConfiguration(config);
        } catch (RuntimeException e) {
            // A failure is only logged, so startup goes on and no default Realm configuration may
            // be set.
            Log.e("RuntimeException", e.getMessage());
        }
    }
}
