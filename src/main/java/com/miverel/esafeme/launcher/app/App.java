/*
 * Holds the running Application in a static field that is set only in onCreate, so getContext and
 * getApplication return null before the application is created. Also picks the runtime permission
 * list to request by API level.
 */
package com.miverel.esafeme.launcher.app;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class App extends Application {
    // Le singleton
    private static App context;

    private static final String[] PERMISSIONS = new String[] {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE
    };

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static final String[] PERMISSIONS_O = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    public App() {
    }

    public static App getContext() {
        return context;
    }

    public static App getApplication() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Initialize the singleton
        context = this;
    }

    /**
     * Returns PERMISSIONS_O from API 26 and PERMISSIONS below that. Both arrays hold the same two
     * permissions, READ_PHONE_STATE and CALL_PHONE.
     */
    public static String[] getPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PERMISSIONS_O;
        }
        return PERMISSIONS;
    }
}
