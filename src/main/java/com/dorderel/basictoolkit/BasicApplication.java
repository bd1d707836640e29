/*
 * Application base class that logs its creation and termination at info level, under a tag
 * subclasses can change by overriding getTag.
 */
package com.dorderel.basictoolkit;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class BasicApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(getTag(), "OnCreate");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.i(getTag(), "OnTerminate");
    }

    public String getTag() { return "BasicApplication"; }
}
