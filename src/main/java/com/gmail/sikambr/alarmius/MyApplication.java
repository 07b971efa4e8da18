/*
 * Application subclass that applies language settings at startup and again on each configuration
 * change. It also installs a process-wide uncaught-exception handler that records the crash
 * through UserLog and then hands it on to the previously installed handler.
 */
package com.gmail.sikambr.alarmius;

import android.app.Application;
import android.content.res.Configuration;

import com.gmail.sikambr.alarmius.language.LanguageUtils;

public class MyApplication extends Application {

    Thread.UncaughtExceptionHandler saveHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        LanguageUtils.appOnCreate(this);
        // The previous handler is kept so the platform's crash handling still runs after logging;
        // without one, the trace is printed and the process exits with status 1.
        saveHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (UserLog.isEnabled()) {
                    UserLog.log(ex);
                }
                if (saveHandler != null) {
                    saveHandler.uncaughtException(thread, ex);
                } else {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageUtils.appOnConfigurationChanged(this);
    }

}
