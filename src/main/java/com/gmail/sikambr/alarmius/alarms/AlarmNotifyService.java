package com.gmail.sikambr.alarmius.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;

/**
 * Keeps an ongoing notification counting down to the next alarm. It stops itself once the alarm is
 * at most 1 s away.
 */
public class AlarmNotifyService extends Service {

    // Members
    private NotificationManager mNM;
    private long alertMillis;
    private Handler notifyHandler = new LocalHandler();

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the notification manager
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notifyHandler != null) {
            // Drops pending refreshes so none re-posts the countdown over the notification that
            // AlarmReceiver posts after stopping the service.
            notifyHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extra, or no intent at all when the system restarts the sticky service, gives
        // 0, which is already past, so the first update posts empty text and stops the service.
        alertMillis = intent != null ? intent.getLongExtra("next_millis", 0L) : 0L;

        // A refresh chain of an earlier start is dropped, so one chain counts down to the new time.
        notifyHandler.removeCallbacksAndMessages(null);
        notifyHandler.sendEmptyMessage(0);

        return super.onStartCommand(intent, flags, startId);
    }

    class LocalHandler extends Handler {

        Notification.Builder builder;

        @Override
        public void handleMessage(Message message) {

            Context context = AlarmNotifyService.this;

            // Post distance to the alarm to the notification bar
            long delayMillis;
            String distanceText;
            long distanceMillis = alertMillis - System.currentTimeMillis();
            // Within 1 s the text is cleared, and a delay of 0 stops the service after this last
            // update.
            if (distanceMillis <= 1000) {
                distanceText = "";
                delayMillis = 0;
            }
            else {
                Misc.Period period;
                // The refresh rate follows the shown unit. Up to 65 s it counts in seconds,
                // refreshing every 10 s above 20 s, every 5 s above 10 s, otherwise every 1 s. Up
                // to 62 min (3720000 ms) it counts minutes, refreshing every minute; beyond that,
                // hours every hour. For example, 90 s away shows minutes and refreshes in 60 s.
                if (distanceMillis <= 65000L) {
                    period = Misc.Period.SECOND;
                    if (distanceMillis > 20000) {
                        delayMillis = 10000l;
                    }
                    else if (distanceMillis > 10000) {
                        delayMillis = 5000l;
                    }
                    else {
                        delayMillis = 1000l;
                    }
                }
                else if (distanceMillis <= 3720000L) {
                    period = Misc.Period.MINUTE;
                    delayMillis = 60000l;
                }
                else {
                    period = Misc.Period.HOUR;
                    delayMillis = 3600000l;
                }

                distanceText = Misc.distanceMillisToText(context, distanceMillis, period);
            }

            // The builder is created once and reused, so later updates change only the time and
            // the text.
            if (builder == null) {
                builder = new Notification.Builder(AlarmNotifyService.this)
                            .setSmallIcon(R.drawable.notify_alarm)
                            .setContentTitle(context.getText(R.string.app_name))
                            .setOngoing(true)
                            .setContentIntent(MainActivity.PageParam.ALARMS.createStartActivityPendingIntent(context));
            }

            builder.setWhen(alertMillis).setContentText(distanceText);

            // Id 10 must match the one cancelled below.
            mNM.notify(Setup.NOTIFY_ALARM_ACTIVE, builder.getNotification());

            if (delayMillis <= 0) {
                mNM.cancel(Setup.NOTIFY_ALARM_ACTIVE);
                AlarmNotifyService.this.stopSelf();
            }
            else {
                sendEmptyMessageDelayed(0, delayMillis);
            }
        }
    }

}
