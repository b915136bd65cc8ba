/*
 * Application entry that installs MultiDex when the base context attaches, then starts Firebase
 * and a crash-report library in onCreate, all by reflection. Because each class is looked up by
 * name, an absent library only makes the lookup fail; the error is logged and start-up continues.
 */
package com.beldelin.smsy;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.beldelin.help.LogHelper;

import java.lang.reflect.Method;

public class MyCustomApplication extends Application {
    @Override
    public void onCreate(){
        super.onCreate();
        Log.i(LogHelper.LogTag,"MyCustomApplication create");
        try {
            Class<?> clsFire = Class.forName("com.google.firebase.FirebaseApp");
            Method mth_init = clsFire.getDeclaredMethod("initializeApp", Context.class);
            mth_init.invoke(null, this);
            Log.i(LogHelper.LogTag,"FirebaseApp init");
        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "install FirebaseApp fail：" + Log.getStackTraceString(e));
        }
        // A separate try keeps a Firebase failure from skipping crash reporting.
        try {
            Class<?> clsCrashReport = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            Method mth_init = clsCrashReport.getDeclaredMethod("initCrashReport", Context.class);
            mth_init.invoke(null, this.getApplicationContext());
            Log.i(LogHelper.LogTag,"buggly init");
        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "init buggly fail：" + Log.getStackTraceString(e));
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so MultiDex is in place before the other
        // libraries are looked up.
        super.attachBaseContext(base);
        try {
            Class<?> clsMulti = Class.forName("androidx.multidex.MultiDex");
            Method mth_init = clsMulti.getDeclaredMethod("install", Context.class);
            mth_init.invoke(null, MyCustomApplication.this);
            Log.i(LogHelper.LogTag,"install multiDex ok");
        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "install multiDex fail：" + Log.getStackTraceString(e));
        }
    }

}
