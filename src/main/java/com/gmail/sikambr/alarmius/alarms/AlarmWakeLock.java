/*
 * Holds at most one static bright-screen wake lock: acquireIfNeed keeps a held lock, acquire
 * replaces it, and release drops it.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.content.Context;
import android.os.PowerManager;

import com.gmail.sikambr.alarmius.UserLog;

public class AlarmWakeLock {
    /**
     * Null exactly when no lock is held; the three methods share it.
     */
    private static PowerManager.WakeLock wakeLock;

    static void acquireIfNeed(Context context) {
        if (wakeLock != null) {
            if (UserLog.isEnabled())
                UserLog.log(AlarmWakeLock.class, "acquire", " - already locked");
        } else
            acquire(context);
    }

    static void acquire(Context context) {
        // Releasing first keeps a previous lock from being orphaned and held forever.
        release();

        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (UserLog.isEnabled())
            UserLog.log(AlarmWakeLock.class, "acquire", "[1] pm.isScreenOn()=" + pm.isScreenOn());

        // ACQUIRE_CAUSES_WAKEUP turns the screen on immediately, and ON_AFTER_RELEASE keeps it lit
        // a little longer after release.
        wakeLock =
                pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "ALARMIUS"
                );

        wakeLock.acquire();

        if (UserLog.isEnabled())
            UserLog.log(AlarmWakeLock.class, "acquire", "[2] pm.isScreenOn()=" + pm.isScreenOn());
    }

    static void release() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets acquireIfNeed acquire again and makes a second release call
            // do nothing.
            wakeLock = null;
        }
    }

}
