/*
 * Posts one notification for each contact whose next birthday falls inside an advance-notice
 * window. updateAll reads the notification settings, then either cancels the broadcast timer or
 * re-arms it. On runs where the timer time is not today, it works out a date window from two dates
 * kept in shared preferences, queries contact birthdays inside it and turns each row into a
 * ContactInfo through a BirthdayBuilder. It then sorts them and posts one notification per
 * contact. The saved dates let the next run continue from the day after the last window end, so a
 * birthday is announced once unless the everyday option restarts the window at today. example
 * posts one sample notification built from string resources.
 */
package com.gmail.sikambr.alarmius.birthdays;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.gmail.sikambr.alarmius.CustomReceiver;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.tables.BirthdaysTable;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BirthdayReceiver extends CustomReceiver implements Tables.Birthdays {
	/**
	 * Holds the end of the last window announced, as yyyy-MM-dd; the next key holds the date of
	 * the last run that posted. Both are removed when notifications are turned off, so re-enabling
	 * starts the window from today.
	 */
	private static final String BIRTHDAYS_LAST_DATE_PREFS = "brithdays_last_date";
	private static final String BIRTHDAYS_CALL_DATE_PREFS = "brithdays_call_date";

	/**
	 * Snapshot of one contact's birthday taken from the BirthdayBuilder, which is reused for every
	 * cursor row, so its values must be copied at construction. A null display name becomes empty
	 * so compareTo can compare names.
	 */
	static class ContactInfo implements Comparable<ContactInfo> {
		final long birthDateMillis, nextDateMillis, contactId;
		final String displayName;
		final String detailText;

		ContactInfo(BirthdayBuilder builder, long contactId, String displayName) {
			this.birthDateMillis = builder.getBirthDateMillis();
			this.nextDateMillis = builder.getNextDateMillis();
			this.contactId = contactId;
			this.displayName = displayName == null ? "" : displayName;
			this.detailText = builder.getNotifyText();
		}

		void updateNotifyBuilder(Context context, Notification.Builder notifyBuilder) {
			notifyBuilder.setTicker(context.getString(R.string.birthday) + ": " + displayName);
			notifyBuilder.setWhen(nextDateMillis);
			notifyBuilder.setContentTitle(displayName);
			notifyBuilder.setContentText(detailText);
		}

		@Override
		public int compareTo(ContactInfo another) {
			// Arguments are reversed, so later next dates sort first and the soonest birthday is
			// posted last; equal dates fall back to name, then contact id, both ascending.
			int result = Long.compare(another.nextDateMillis, nextDateMillis);
			if (result == 0) {
				result = displayName.compareTo(another.displayName);
				if (result == 0) {
					result = Long.compare(contactId, another.contactId);
				}
			}
			return result;
		}
	}

	@Override
	public void receive(Context context, Intent intent) {
		updateAll(context);
	}

	/**
	 * Sound and vibrate flags are OR-ed into the defaults mask, and 0 leaves both off. The when
	 * value of 0 is replaced per contact by updateNotifyBuilder.
	 */
	private static Notification.Builder createNotifyBuilder(Context context, boolean notifySound, boolean notifyVibrate) {
		int notifyDefault = 0;
		if (notifySound)
			notifyDefault |= Notification.DEFAULT_SOUND;
		if (notifyVibrate)
			notifyDefault |= Notification.DEFAULT_VIBRATE;

		return new Notification.Builder(context).setWhen(0).setAutoCancel(true).setDefaults(notifyDefault).setSmallIcon(R.drawable.notify_birthday);
	}

	/**
	 * Static and synchronized, so concurrent calls run one at a time on the class lock, keeping
	 * one run's preference reads and writes together.
	 */
	public synchronized static void updateAll(Context context) {
		assert context != null;

		// get settings
		int[] intValues = new int[] { SettingsTable.Constraints.BIRTHDAYS_NOTIFY_ENABLED_DEFAULT,
				SettingsTable.Constraints.BIRTHDAYS_NOTIFY_TIME_MINUTES_DEFAULT, SettingsTable.Constraints.BIRTHDAYS_NOTIFY_SOUND_DEFAULT,
				SettingsTable.Constraints.BIRTHDAYS_NOTIFY_VIBRATE_DEFAULT, SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_DEFAULT,
				SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY_DEFAULT };
		// Values in intValues pair with these column names by index.
		Tables.getTableIntValues(context, "settings", "_id=1", new String[] { "birthdays_notify_enabled", "birthdays_notify_time_minutes",
				"birthdays_notify_sound_flag", "birthdays_notify_vibrate_flag", "birthdays_notify_before_days",
				"birthdays_notify_before_days_everyday" }, intValues);

		final boolean notifyEnabled = Misc.intToBool(intValues[0]);
		final int notifyTimeMinutes = intValues[1];
		final boolean notifySound = Misc.intToBool(intValues[2]);
		final boolean notifyVibrate = Misc.intToBool(intValues[3]);
		final int notifyBeforeDays = intValues[4];
		// The everyday repeat is ignored when no days ahead are set, since the window would then
		// cover today only.
		final boolean notifyBeforeDaysEveryday = Misc.intToBool(intValues[5]) && notifyBeforeDays > 0;

		// create PendingIntent - BIRTHDAY ALERT
		PendingIntent pendingIntentBirthday = PendingIntent.getBroadcast(context, 0, new Intent("com.gmail.sikambr.alarmius.BIRTHDAY_ALERT"), PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assert notifyManager != null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// действия  по расписанию
		if (!notifyEnabled) {
			// Disabling cancels the pending alert and forgets both saved dates.
			Misc.cancelTimer(context, pendingIntentBirthday, BirthdayReceiver.class);
			// очистим данные в SharedPreferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(BIRTHDAYS_LAST_DATE_PREFS);
			editor.remove(BIRTHDAYS_CALL_DATE_PREFS);
			editor.commit();
		} else { // notify enabled
			// поставим таймер
			final long timerTime = Misc.convertMinutesToMillis(notifyTimeMinutes);

			// The timer is armed on every enabled run, whether or not notifications follow.
			Misc.setTimer(context, timerTime, pendingIntentBirthday, BirthdayReceiver.class,
					String.format("time=%s, VERSION.SDK=%d", UserLog.getMillisText(timerTime), Build.VERSION.SDK_INT));

			// если время таймера сегодня, ничего не делаем
			if (!DateUtils.isToday(timerTime)) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				long currentDateMillis = Misc.currentDateMillis();
				// Window end is today plus the advance days; with 3 advance days, today D gives
				// D+3.
				long lastDateMillis = currentDateMillis + notifyBeforeDays * DateUtils.DAY_IN_MILLIS;

				long nextCallDateMillis;
				try {
					// Window start defaults to the day after the previously saved end. A missing
					// key makes parse receive null and throw, and any parse failure falls back to
					// today.
					nextCallDateMillis = formatter.parse(prefs.getString(BIRTHDAYS_LAST_DATE_PREFS, null)).getTime() + DateUtils.DAY_IN_MILLIS;
				} catch (Exception e) {
					nextCallDateMillis = currentDateMillis;
				}

				long lastCallDateMillis;
				try {
					// Date of the last run that posted; 0 when absent, so the everyday check below
					// treats today as not yet served.
					lastCallDateMillis = formatter.parse(prefs.getString(BIRTHDAYS_CALL_DATE_PREFS, null)).getTime();
				} catch (Exception e) {
					lastCallDateMillis = 0;
				}

				// Whole days from today to the window start, truncated toward zero. Example:
				// yesterday's run with 3 advance days saved end D+2, so the start is D+3, 3 days
				// ahead, which meets the limit, so only birthdays on D+3 are new.
				long daysToNextCall = TimeUnit.MILLISECONDS.toDays(nextCallDateMillis - currentDateMillis);
				// если подошёл срок или нужно ежедневное напоминание
				if (daysToNextCall <= notifyBeforeDays || (notifyBeforeDaysEveryday && (lastCallDateMillis < currentDateMillis))) {
					// если дата следующего звонка в прошлом - берем не раньше "текущей даты-7дней"
					if (daysToNextCall < 0) {
						// A start in the past, left by missed runs, is pulled back to at most 7
						// days before today; a saved end 10 days ago gives -9, clamped to -7.
						if (daysToNextCall < -7) {
							daysToNextCall = -7;
						}
						nextCallDateMillis = currentDateMillis + daysToNextCall * DateUtils.DAY_IN_MILLIS;
					} else {
						// With the everyday option and no post yet today, the window restarts at
						// today, so birthdays already announced in earlier windows are posted
						// again on each day they stay inside it.
						if (notifyBeforeDaysEveryday && (lastCallDateMillis < currentDateMillis) && (daysToNextCall > 0)) {
							nextCallDateMillis = currentDateMillis;
						}
					}
					// сформируем список для последующего вызова уведомлений
					ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

					// сформировать выражение
					String whereBetweenFormat = "%s between '%s' and '%s'";
					// This is the next occurrence of data1 as 'yyyy-MM-dd' (the birthdays page's sort
					// expression): this year's date if it is today or later, otherwise next year's.
					// ISO text sorts in date order, so the inclusive BETWEEN and the ORDER BY both
					// hold across New Year.
					String nextBirthdayField = BirthdaysTable.Data.Constraints.QUERY_NEXT_BIRTHDAY;
					String where = String.format(whereBetweenFormat, nextBirthdayField, formatter.format(new Date(nextCallDateMillis)), formatter.format(new Date(lastDateMillis)));

					ContentResolver cr = context.getContentResolver();
					assert cr != null;

					// проверим разрешение на чтение контактов
					if (AppUtils.hasSelfPermission(context, Manifest.permission.READ_CONTACTS)) {
						// Reads birthday text, contact id and display name per row. Without
						// contact permission the list stays empty, yet the saved dates below are
						// still advanced.
						final Cursor c = cr.query(TABLE_CONTENT_URI, new String[] { "data1", "contact_id", "display_name" },
								DatabaseUtils.concatenateWhere(BirthdaysTable.Data.Constraints.DEFAULT_WHERE, where),
								null, nextBirthdayField);
						BirthdayBuilder builder = new BirthdayBuilder(context);
						if (c != null) {
							if (c.moveToFirst()) {
								do {
									// Rows whose birthday text does not parse as yyyy-MM-dd are
									// skipped.
									if (builder.newBirthday(c.getString(0)))
										contactList.add(new ContactInfo(builder, c.getLong(1), c.getString(2)));
								} while (c.moveToNext());
							}
							c.close();
						}
						// сортировка
						Collections.sort(contactList);
					}

					// One builder serves every contact: each pass overwrites ticker, when, title,
					// text and content intent before getNotification takes a snapshot.
					Notification.Builder notifyBuilder = createNotifyBuilder(context, notifySound, notifyVibrate);

					// The tag is the contact id and the id is fixed at 30, so each contact has one
					// notification, which a repeat replaces; example() uses tag "0".
					// выведем список на экран уведомлений
					for (ContactInfo contactInfo : contactList) {
						contactInfo.updateNotifyBuilder(context, notifyBuilder);
						// поставим обработчик
						Intent contactIntent = new Intent(Intent.ACTION_VIEW);
						Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactInfo.contactId));
						contactIntent.setData(contactUri);

						// Request code 0 and no flags are used for every contact, yet the intents
						// differ by their contact URI data, so each notification opens its own
						// contact.
						notifyBuilder.setContentIntent(PendingIntent.getActivity(context, 0, contactIntent, 0));
						// выведем на экран
						notifyManager.notify(Long.toString(contactInfo.contactId), Setup.NOTIFY_BIRTHDAY, notifyBuilder.getNotification());
					}
					// записать последний шанс
					SharedPreferences.Editor editor = prefs.edit();
					// The next run starts the day after this end and treats today as served for
					// the everyday check.
					editor.putString(BIRTHDAYS_LAST_DATE_PREFS, formatter.format(lastDateMillis));
					editor.putString(BIRTHDAYS_CALL_DATE_PREFS, formatter.format(currentDateMillis));
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds a sample notification from the example date and name resources with contact id 0;
	 * tapping it opens the main activity's birthday page instead of a contact.
	 */
	public static void example(Context context, boolean notifySound, boolean notifyVibrate) {
		BirthdayBuilder builder = new BirthdayBuilder(context);
		builder.newBirthday(context.getString(R.string.settings_birthdays_notify_example_date));

		ContactInfo contactInfo = new ContactInfo(builder, 0, context.getString(R.string.settings_birthdays_notify_example_fio));

		Notification.Builder notifyBuilder = createNotifyBuilder(context, notifySound, notifyVibrate);
		contactInfo.updateNotifyBuilder(context, notifyBuilder);

		notifyBuilder.setContentIntent(MainActivity.PageParam.BIRHDAY.createStartActivityPendingIntent(context));
		// выведем на экран
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(Long.toString(contactInfo.contactId), Setup.NOTIFY_BIRTHDAY, notifyBuilder.getNotification());
	}
}
