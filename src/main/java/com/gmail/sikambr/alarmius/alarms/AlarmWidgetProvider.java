/*
 * Draws the home-screen alarm widget from the next active alarm. updateAllWidgets sends
 * ACTION_APPWIDGET_UPDATE with the id of each placed widget to this provider, which leads to
 * onUpdate. onUpdate reads the transparency setting and the earliest active alarm using the same
 * filter and order as the alert timer. It then builds one RemoteViews for each widget id with the
 * same content.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;

public class AlarmWidgetProvider extends AppWidgetProvider implements Tables.Alarms
   {
   static public void updateAllWidgets(Context context)
      {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      ComponentName thisWidget = new ComponentName(context, AlarmWidgetProvider.class);
      // The ids of all placed instances are collected here so the broadcast refreshes every one of
      // them.
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
      Intent intent = new Intent(context, AlarmWidgetProvider.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      context.sendBroadcast(intent);
      }

   @Override
   public void onReceive(Context context, Intent intent)
      {
      super.onReceive(context, intent);
      }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
      {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      ContentResolver r = context.getContentResolver();
      assert r != null;

      int transpPercent = Tables.getTableIntValue(
         context, "settings", "_id=1", "widget_transp_percent", SettingsTable.Constraints.WIDGET_TRANSP_DEFAULT);
      // For example, 25 percent transparency gives 75*255/100.0 = 191.25, stored as 191.
      // Transparency 0 gives 255 and 100 gives 0.
      int alpha = (int) ((100 - transpPercent) * 255 / 100.0);
      // Only the alpha byte is set, so the background is black at that opacity.
      int backgroundColor = alpha << 24;

      // These defaults apply when there is no active alarm: the OFF image, no tint, zero time
      // text, no am/pm, and the app name in place of a date.
      int stateColor = 0;
      int stateImage = AlarmsTable.Constraints.StateParam.OFF.drawableId;
      String time = null;
      String ampm = null;
      String date = null;

      // The earliest row is the same one AlarmReceiver arms its timer for, so the widget shows the
      // pending alert.
      Cursor cr = r.query(DatabaseProvider.CONTENT_URI_ALARMS,
                          new String[]{"state_id", "time_minutes", "next_millis"},
                          "state_id>0",
                          null,
                          "next_millis,_id");
      if (cr != null)
         {
         if (cr.moveToFirst())
            {
            int stateId = cr.getInt(0);
            int timeMinutes = cr.getInt(1);
            long nextAlertMillis = cr.getLong(2);

            AlarmsTable.Constraints.StateParam state = AlarmsTable.Constraints.StateParam.getParam(stateId);
            stateColor = state.color;
            time = state.getMinutesText(context, timeMinutes, nextAlertMillis, Misc.MINUTES_TEXT_MASK_TIME);
            ampm = state.getMinutesText(context, timeMinutes, nextAlertMillis, Misc.MINUTES_TEXT_MASK_AMPM);
            date = Misc.getFriendlyDateText(context, nextAlertMillis);
            stateImage = state.drawableId;
            }
         cr.close();
         }

      if (time == null)
         time = Misc.getMinutesZeroText(context);

      PendingIntent pendingIntent =
         MainActivity.PageParam.ALARMS.createStartActivityPendingIntent(context);

      for (int widgetId : appWidgetIds)
         {
         RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                                                  R.layout.alarm_widget);
         widgetView.setInt(R.id.alarm_widget_layout, "setBackgroundColor", backgroundColor);
         widgetView.setOnClickPendingIntent(R.id.alarm_widget_layout, pendingIntent);

         widgetView.setImageViewResource(R.id.alarm_widget_state_image, stateImage);
         // A color of 0 is fully transparent, so with no active alarm the image keeps its own
         // colors.
         widgetView.setInt(R.id.alarm_widget_state_image, "setColorFilter", stateColor);

         int dateColor = stateColor;
         // Without a state color, the date text is shown in light gray instead of the transparent
         // 0.
         if (dateColor == 0)
            dateColor = Color.LTGRAY;

         widgetView.setTextViewText(R.id.alarm_widget_time_text, time);
         widgetView.setTextViewText(R.id.alarm_widget_time_ampm, ampm);
         widgetView.setTextViewText(R.id.alarm_widget_date_text,
                                    date != null ? date : context.getString(R.string.app_name));
         widgetView.setTextColor(R.id.alarm_widget_date_text, dateColor);

         // Every widget gets the same content; only its id differs.
         appWidgetManager.updateAppWidget(widgetId, widgetView);
         }
      }
   }
