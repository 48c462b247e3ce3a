package com.lanneno;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanneno.myitems.Utils;

/**
 * The application: hands its context to the code that has no other one, points the requests at
 * the configured server and keeps the device's push token where the register form reads it.
 */
public class Ghostbox extends Application {

    private static Ghostbox instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.VAR_HTTP = getString(R.string.server_url);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(Utils.VAR_USER_TOKEN, FirebaseInstanceId.getInstance().getToken()).apply();
    }
}
