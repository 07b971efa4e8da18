package com.gmail.sikambr.alarmius.birthdays;

import android.content.Context;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Reused for many rows: the getters return the result of the last successful newBirthday call, and
 * the shared formatter, calendar and builder make an instance single-threaded.
 */
public class BirthdayBuilder {
	final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	final GregorianCalendar calendar = new GregorianCalendar();
	final StringBuilder sb = new StringBuilder();

	final Context context;
	final DateFormat dateFormat;

	private long currentDateMillis, birthDateMillis, nextDateMillis;
	private int currentYear, nextDayCount, age;

	public BirthdayBuilder(Context context) {
		this.context = context;
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		onNewDay();
	}

	/**
	 * Call when the date or the time zone changes, because newBirthday measures against the date,
	 * year and zone captured here.
	 */
	public void onNewDay() {
		TimeZone timeZone = TimeZone.getDefault();
		formatter.setTimeZone(timeZone);
		calendar.setTimeZone(timeZone);
		dateFormat.setTimeZone(timeZone);
		currentDateMillis = Misc.currentDateMillis();
		calendar.setTimeInMillis(currentDateMillis);
		currentYear = calendar.get(Calendar.YEAR);
	}

	/**
	 * Returns false on unparsable text and leaves earlier results as they were. Age is the age
	 * reached by today. For example, today 2024-03-10 and born 1990-03-12 give age 33, next date
	 * 2024-03-12 and nextDayCount 2.
	 */
	public boolean newBirthday(String birthdayText) {
		try {
			birthDateMillis = formatter.parse(birthdayText).getTime();
		} catch (Exception e) {
			return false;
		}
		calendar.setTimeInMillis(birthDateMillis);
		age = currentYear - calendar.get(Calendar.YEAR);
		calendar.set(Calendar.YEAR, currentYear);
		if (calendar.getTimeInMillis() < currentDateMillis) {
			calendar.set(Calendar.YEAR, currentYear + 1);
		} else {
			if (calendar.getTimeInMillis() > currentDateMillis) {
				age--;
			}
		}
		nextDateMillis = calendar.getTimeInMillis();
		// Whole days, rounded so that a day shortened or lengthened by a daylight-saving change
		// still counts as one; 0 means today, which getListItemText relies on.
		nextDayCount = (int) Math.round((double) (calendar.getTimeInMillis() - currentDateMillis) / TimeUnit.DAYS.toMillis(1));

		return true;
	}

	public String getListItemText() {
		sb.setLength(0);
		sb.append(dateFormat.format(birthDateMillis));
		sb.append(" (");
		sb.append(age);
		sb.append(") ");
		switch (nextDayCount) {
		case Misc.DAYS_TODAY:
			sb.append(context.getString(R.string.today));
			break;
		case Misc.DAYS_TOMORROW:
			sb.append(context.getString(R.string.tomorrow));
			break;
		default:
			sb.append(nextDayCount);
			sb.append(' ');
			sb.append(context.getString(R.string.days));
			break;
		}
		return sb.toString();
	}

	public String getNotifyText() {
		sb.setLength(0);
		sb.append(dateFormat.format(birthDateMillis));
		return sb.toString();
	}

	public long getBirthDateMillis() {
		return birthDateMillis;
	}

	public long getNextDateMillis() {
		return nextDateMillis;
	}

	public int getNextDayCount() {
		return nextDayCount;
	}

	public int getAge() {
		return age;
	}
}
