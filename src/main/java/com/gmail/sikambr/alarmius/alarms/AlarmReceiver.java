/*
 * Turns alarm data into a scheduled alert, a status-bar notification and widget updates, and
 * reacts to three broadcast actions. updateAll goes through updateAlertTimer, which finds the
 * earliest active alarm (state_id>0, ordered by next_millis then _id), arms one alert timer for it
 * and then calls updateStatusBarAndWidgets with the same time and title. When that timer fires,
 * receive loads the alarm by the _id extra and starts the alert service. A time zone change shifts
 * the stored alert times, then reruns updateAll. Both pending intents use request code 0 with
 * FLAG_CANCEL_CURRENT, so each call replaces the timer set before it.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.CustomReceiver;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("ConstantConditions")
public class AlarmReceiver extends CustomReceiver implements Tables.Alarms
   {

   @Override
   public void receive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if (action.equals("com.gmail.sikambr.alarmius.ALARM_ALERT_ON_TIMER"))
         {
         // A missing extra gives VALUE_INVALID_ID, and ids below 1 are only logged. The lookup
         // below still runs.
         long alarmId = intent.getLongExtra("_id", AlarmsTable.Constraints.VALUE_INVALID_ID);
         if (alarmId < 1)
            {
            if (UserLog.isEnabled())
               UserLog.log(getClass(), "onReceive", "id < 1");
            }

         // A null result means no alarm row was found for the id. It is only logged, and no alert
         // starts.
         AlarmInfo alarmInfo = AlarmInfo.createById(context, alarmId);
         if (alarmInfo == null)
            {
            if (UserLog.isEnabled())
               UserLog.log(getClass(), "onReceive", "AlarmInfo (" + alarmId + ") not found");
            }
         else
            AlarmAlertService.startAlertExternal(context, alarmInfo);

         }
      else if (action.equals("com.gmail.sikambr.alarmius.ALARM_UPDATE_STATUSBAR_AND_WIDGETS"))
         {
         // This broadcast comes from the refresh timer set in the three-argument
         // updateStatusBarAndWidgets. It redraws the notification and widgets from current data
         // and leaves the alert timer as it is.
         updateStatusBarAndWidgets(context);
         }
      else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED))
         {
         Uri uri = DatabaseProvider.CONTENT_URI_TIMEZONE_CHANGED;
         assert context != null;
         ContentResolver r = context.getContentResolver();
         assert r != null;
         ContentValues v = new ContentValues();

         // The new offset is taken for the current moment, and the expression below compares it
         // with the offset stored per row.
         int offsetMillisUtcToLocal = Misc.offsetMillisUtcToLocal(System.currentTimeMillis());

         // shift the stored alert times of active alarms by the change of the UTC offset
         v.put("next_millis", String.format("%s+(%d-%s)",
                                            "next_millis", offsetMillisUtcToLocal, "offset_millis_utc_to_local"));
         // Only active rows are shifted. For example, a stored offset of 3600000 and a new offset
         // of 7200000 add 3600000 to next_millis.
         r.update(uri, v, "state_id>0", null);

         // Observers of the alarms list reload the shifted times, and updateAll then rearms the
         // alert timer from them.
         r.notifyChange(DatabaseProvider.CONTENT_URI_ALARMS, null, false);
         updateAll(context, action);
         }
      }

   /**
    * The sender is only copied into the timer's log text, and null leaves it out.
    */
   static public void updateAll(Context context, String sender)
      {
      updateAlertTimer(context, sender);
      }

   /**
    * A nextAlertMillis of 0 means there is no active alarm. The timer, the notification and the
    * countdown are then removed. The widgets are refreshed in both cases.
    */
   static private synchronized void updateStatusBarAndWidgets(Context context, long nextAlertMillis, String alarmTitle)
      {
      // This is the same action that receive handles. Request code 0 with FLAG_CANCEL_CURRENT
      // replaces any earlier refresh intent, so the cancel and set calls below act on that one
      // intent.
      Intent intent = new Intent("com.gmail.sikambr.alarmius.ALARM_UPDATE_STATUSBAR_AND_WIDGETS");
      PendingIntent pendingIntent =
         PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      NotificationManager nmanager =
         (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      assert nmanager != null;

      if (nextAlertMillis == 0)
         {
         Misc.cancelTimer(context, pendingIntent, AlarmReceiver.class);
         context.stopService(new Intent(context, AlarmNotifyService.class));
         nmanager.cancel(Setup.NOTIFY_ALARM_ACTIVE);
         }
      else
         {
         // A refresh broadcast is scheduled 5000 ms after the time Misc.nextDateMillis returns. It
         // comes back through receive and rebuilds the date text.
         long dateMillis = Misc.nextDateMillis();
         Misc.setTimer(context, dateMillis + 5000,
                       pendingIntent, AlarmReceiver.class, "com.gmail.sikambr.alarmius.ALARM_UPDATE_STATUSBAR_AND_WIDGETS", false);

         boolean showAlarmIcon = Tables.getTableIntValue(
            context, "settings", "_id=1", "alarm_icon_in_statusbar", SettingsTable.Constraints.ALARM_ICON_IN_STATUSBAR_DEFAULT) == 1;
         // A missing setting counts as 0: no countdown. With the setting on, AlarmNotifyService
         // posts the countdown under the same id 10 instead of the plain notification below.
         boolean showAlarmNotify = showAlarmIcon && Tables.getTableIntValue(
            context, "settings", "_id=1", "alarm_notify_in_statusbar", SettingsTable.Constraints.ALARM_NOTIFY_IN_STATUSBAR_DEFAULT) == 1;
         // The countdown service is stopped whenever it is not wanted, so turning the setting off
         // removes a countdown that is already running.
         if (!showAlarmNotify)
            context.stopService(new Intent(context, AlarmNotifyService.class));

         // There are three outcomes: with the icon off, the notification is removed; with the
         // countdown on, the service shows it; otherwise a plain notification is posted here.
         if (!showAlarmIcon)
            nmanager.cancel(Setup.NOTIFY_ALARM_ACTIVE);
         else if (showAlarmNotify)
            context.startService(new Intent(context, AlarmNotifyService.class)
                                    .putExtra("next_millis", nextAlertMillis));
         else
            {
            String debugSuffix = "";
            String contentText = Misc.getFriendlyDateAtTimeText(context, nextAlertMillis);
            // The "Z" pattern prints the default zone's offset at the alert time, for example "
            // [+0300]", after the friendly text.
            if (Setup.isDebug())
               {
               SimpleDateFormat sdf = new SimpleDateFormat("Z");
               String timeUTC = sdf.format(new Date(nextAlertMillis));
               debugSuffix = " [" + timeUTC + "]";
               }
            // The notification is ongoing, so the user cannot swipe it away. Tapping it opens the
            // alarms page.
            Notification.Builder n = new Notification.Builder(context)
               .setWhen(0l).setSmallIcon(R.drawable.notify_alarm)
               .setContentTitle(TextUtils.isEmpty(alarmTitle) ? context.getText(R.string.alarm) : alarmTitle)
               .setContentText(contentText + debugSuffix)
               .setOngoing(true)
               .setContentIntent(MainActivity.PageParam.ALARMS.createStartActivityPendingIntent(context));
            Notification notifyAlarm = n.getNotification();
            nmanager.notify(Setup.NOTIFY_ALARM_ACTIVE, notifyAlarm);
            }
         }
      // The widgets run the same earliest-alarm query, so they match the notification.
      AlarmWidgetProvider.updateAllWidgets(context);
      }

   /**
    * This uses the same query and order as updateAlertTimer, so it picks the same alarm. With no
    * active rows it passes 0 and null, which removes the timer, the notification and the
    * countdown.
    */
   static private void updateStatusBarAndWidgets(final Context context)
      {
      assert context != null;
      ContentResolver r = context.getContentResolver();
      assert r != null;
      long nextAlertMillis = 0;
      String title = null;

      // The secondary order by _id breaks ties: two alarms with equal next_millis resolve to the
      // lower id.
      Cursor cr = r.query(TABLE_CONTENT_URI, new String[]{"_id", "next_millis", "name"},
                          "state_id>0", null, "next_millis,_id");
      if (cr != null)
         {
         if (cr.moveToFirst())
            {
            nextAlertMillis = cr.getLong(1);
            title = cr.getString(2);
            }
         cr.close();
         }

      updateStatusBarAndWidgets(context, nextAlertMillis, title);
      }

   /**
    * Both static synchronized methods share the class lock. This one calls the other while holding
    * it, which Java allows.
    */
   static private synchronized void updateAlertTimer(Context context, String sender)
      {
      assert context != null;
      ContentResolver r = context.getContentResolver();
      assert r != null;

      Intent intent = new Intent("com.gmail.sikambr.alarmius.ALARM_ALERT_ON_TIMER");
      long alarmId = AlarmsTable.Constraints.VALUE_INVALID_ID, nextAlertMillis = 0;
      String title = null;

      Cursor cr = r.query(TABLE_CONTENT_URI, new String[]{"_id", "next_millis", "name"},
                          "state_id>0", null, "next_millis,_id");
      if (cr != null)
         {
         if (cr.moveToFirst())
            {
            alarmId = cr.getLong(0);
            nextAlertMillis = cr.getLong(1);
            title = cr.getString(2);
            // The _id extra is only added when a row exists; receive reads it back when the timer
            // fires.
            intent.putExtra("_id", alarmId);
            }
         cr.close();
         }

      // The intent is built in both branches so that cancelTimer matches the intent that setTimer
      // armed earlier.
      PendingIntent pendingIntent =
         PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      if (nextAlertMillis != 0)
         {
         // Log text example: "alarm=#5, time=..., VERSION.SDK=19", followed by ", sender=..." when
         // a sender was given.
         String additionalMessage = String.format("alarm=#%d, time=%s, VERSION.SDK=%d",
                                                  alarmId, UserLog.getMillisText(nextAlertMillis), Build.VERSION.SDK_INT);
         if (sender != null)
            additionalMessage += ", sender=" + sender;

         Misc.setTimer(context, nextAlertMillis,
                       pendingIntent, AlarmReceiver.class, additionalMessage);
         }
      else
         {
         Misc.cancelTimer(context, pendingIntent, AlarmReceiver.class);
         }

      updateStatusBarAndWidgets(context, nextAlertMillis, title);
      }
   }
