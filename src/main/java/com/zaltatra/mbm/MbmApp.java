/*
 * Keeps static references to the running Application, set in onCreate, and to the main activity;
 * getAppContext needs onCreate to have run first.
 */
package com.zaltatra.mbm;

import android.app.Application;
import android.content.Context;

public class MbmApp extends Application {

    private static MbmApp instance;
    public static MbmActivity mainActivity;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    public static MbmApp getInstance() {
        return instance;
    }
}
