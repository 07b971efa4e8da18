/*
 * Holds an alarm's repeat settings: a repeat kind, a weekday exclusion mask, a month-day inclusion
 * mask and workday/holiday cycle lengths. Setters clamp each value and set a bit in changeFields,
 * so putContentValues writes only the columns that were set. Data moves through a Parcel as six
 * ints in fixed order, through a Cursor one column at a time without marking changes, and out
 * through ContentValues. calcNextMillis turns the settings into the next ring time. addExtraInfo
 * builds a short text summary straight from cursor columns, with no instance needed.
 */
package com.gmail.sikambr.alarmius;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import com.gmail.sikambr.alarmius.tables.CustomTable;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RepeatData implements CustomTable
{
	/**
	 * One bit per ColumnEnum ordinal, set by includeChangeField; the shown code only adds bits or
	 * restores a saved value, never clears them.
	 */
	private int changeFields;

	private int repeatId;
	private int everyweekExcludeMask;
	private int everymonthIncludeMask;
	private int scheduleWorkdays;
	private int scheduleHolidays;

	/**
	 * Must read in exactly the order writeToParcel writes; values are taken raw, without the
	 * setters' clamping.
	 */
	public void readFromParcel(final Parcel source){
		changeFields = source.readInt();
		repeatId     = source.readInt();
		everyweekExcludeMask = source.readInt();
		everymonthIncludeMask = source.readInt();
		scheduleWorkdays = source.readInt();
		scheduleHolidays = source.readInt();
	}

	public void writeToParcel(final Parcel dest, final int flags){
		dest.writeInt(changeFields);
		dest.writeInt(repeatId);
		dest.writeInt(everyweekExcludeMask);
		dest.writeInt(everymonthIncludeMask);
		dest.writeInt(scheduleWorkdays);
		dest.writeInt(scheduleHolidays);
	}

	/**
	 * Returns false for a column it does not own and leaves state untouched. Known columns go
	 * through the setters so the values get clamped.
	 */
	public boolean readFromCursor(final Cursor cursor, final String columnName, final int columnIndex){
		final int saveChangeFields = changeFields;
		if(columnName.equals(Columns.REPEAT_ID)){
			setRepeatId(cursor.getInt(columnIndex));
		}else if(columnName.equals(Columns.EVERYWEEK_EXCLUDE_MASK)){
			setEveryweekExcludeMask(cursor.getInt(columnIndex));
		}else if(columnName.equals(Columns.EVERYMONTH_INCLUDE_MASK)){
			setEverymonthIncludeMask(cursor.getInt(columnIndex));
		}else if(columnName.equals(Columns.SCHEDULE_WORKDAYS)){
			setScheduleWorkdays(cursor.getInt(columnIndex));
		}else if(columnName.equals(Columns.SCHEDULE_HOLIDAYS)){
			setScheduleHolidays(cursor.getInt(columnIndex));
		}else{
			return false;
		}
		// Restoring the saved bits keeps loaded columns from counting as changes; without this,
		// putContentValues would write every loaded column back.
		changeFields = saveChangeFields;
		return true;
	}

	/**
	 * Assigns fields directly, so no change bits are set; defaults are not written by
	 * putContentValues unless a setter runs afterwards.
	 */
	public void setDefaultValues(){
		repeatId = Constraints.REPEAT_DEFAULT;
		everyweekExcludeMask = Constraints.EVERYWEEK_EXCLUDE_MASK_DEFAULT;
		everymonthIncludeMask = Constraints.EVERYMONTH_INCLUDE_MASK_DEFAULT;
		scheduleWorkdays = Constraints.SCHEDULE_WORKDAYS_DEFAULT;
		scheduleHolidays = Constraints.SCHEDULE_HOLIDAYS_DEFAULT;
	}

	/**
	 * Returns the next alarm moment strictly after startCalcMillis, at the hour and minute of
	 * startAlarmTimeMillis. The masks are read as putContentValues stores them, through their
	 * adjust methods. Returns 0 when no matching day is found within 60 days.
	 */
	public long calcNextMillis(final long startAlarmTimeMillis, final long startCalcMillis){
		final Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTimeInMillis(startAlarmTimeMillis);
		final Calendar nextAlarmTime = Calendar.getInstance();
		// The candidate day is the later of the two times, carrying the alarm's hour and minute.
		nextAlarmTime.setTimeInMillis(startAlarmTimeMillis > startCalcMillis ? startAlarmTimeMillis : startCalcMillis);
		Misc.clearSecondFields(nextAlarmTime);
		nextAlarmTime.set(Calendar.HOUR_OF_DAY, alarmTime.get(Calendar.HOUR_OF_DAY));
		nextAlarmTime.set(Calendar.MINUTE, alarmTime.get(Calendar.MINUTE));
		// Steps whole days until the candidate is strictly after startCalcMillis. Example: alarm
		// 07:30 and calc time 08:00 on the same day gives 07:30 the next day.
		while(nextAlarmTime.getTimeInMillis() <= startCalcMillis){
			nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		// REPEAT_OFF and any unknown id fall to default and return this first candidate.
		switch(getRepeatId()){
			case Constraints.REPEAT_EVERYDAY:
				return nextAlarmTime.getTimeInMillis();
			case Constraints.REPEAT_EVERYWEEK:
				// Calendar DAY_OF_WEEK runs 1 to 7, tested as bit dayOfWeek-1. The default 65 sets
				// bits 0 and 6, Sunday and Saturday. If every weekday were excluded, the 60 tries
				// would run out and 0 would be returned.
				for(int r = 0; r < 60; r++){
					final int nextDayOfWeek = nextAlarmTime.get(Calendar.DAY_OF_WEEK);
					if(!isEveryweekExclude(adjustEveryweekExcludeMask(everyweekExcludeMask), nextDayOfWeek)){
						return nextAlarmTime.getTimeInMillis();
					}
					nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				break;
			case Constraints.REPEAT_EVERYMONTH:
				// Tests bit dayOfMonth-1; the adjust call turns an empty mask into the 1st.
				// Example: only day 15 set and today the 20th gives the 15th of next month.
				for(int r = 0; r < 60; r++){
					final int nextDayOfMonth = nextAlarmTime.get(Calendar.DAY_OF_MONTH);
					if(isEverymonthInclude(adjustEverymonthIncludeMask(everymonthIncludeMask), nextDayOfMonth)){
						return nextAlarmTime.getTimeInMillis();
					}
					nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				break;
			case Constraints.REPEAT_SCHEDULE:
				// Day distances come from UTC day starts of both times, so truncating to whole
				// days with toDays gives a day count.
				final long alarmTimeDays = Misc.startDateMillis(startAlarmTimeMillis, Misc.TIMEZONE_UTC);
				for(int r = 0; r < 60; r++){
					final long nextAlarmTimeDays = Misc.startDateMillis(nextAlarmTime.getTimeInMillis(), Misc.TIMEZONE_UTC);
					final long scheduleDays = TimeUnit.MILLISECONDS.toDays(nextAlarmTimeDays - alarmTimeDays);
					if(scheduleDays < 0){
						/* alarmTime is future */
						nextAlarmTime.add(Calendar.DAY_OF_MONTH, (int)-scheduleDays);
						return nextAlarmTime.getTimeInMillis();
					}
					// Position in the cycle; the first scheduleWorkdays positions ring. With 5/2,
					// day 5 gives 5 % 7 = 5 and is skipped, and day 7 gives 0 and rings. The sum
					// must be above zero, which setDefaultValues (5 and 2) provides.
					final long scheduleDay = scheduleDays % (scheduleWorkdays + scheduleHolidays);
					if(scheduleDay < scheduleWorkdays){
						return nextAlarmTime.getTimeInMillis();
					}
					nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				break;
			default:
				return nextAlarmTime.getTimeInMillis();
		}
		// Reached only when a 60-day search finds no matching day.
		return 0;
	}

	/**
	 * Masks pass through their adjust methods again, so stored values match what calcNextMillis
	 * reads.
	 */
	public void putContentValues(final ContentValues values){
		if(isFieldChanged(ColumnEnum.REPEAT_ID)){
			values.put(Columns.REPEAT_ID, getRepeatId());
		}
		if(isFieldChanged(ColumnEnum.EVERYWEEK_EXCLUDE_MASK)){
			values.put(Columns.EVERYWEEK_EXCLUDE_MASK, adjustEveryweekExcludeMask(getEveryweekExcludeMask()));
		}
		if(isFieldChanged(ColumnEnum.EVERYMONTH_INCLUDE_MASK)){
			values.put(Columns.EVERYMONTH_INCLUDE_MASK, adjustEverymonthIncludeMask(getEverymonthIncludeMask()));
		}
		if(isFieldChanged(ColumnEnum.SCHEDULE_WORKDAYS)){
			values.put(Columns.SCHEDULE_WORKDAYS, getScheduleWorkdays());
		}
		if(isFieldChanged(ColumnEnum.SCHEDULE_HOLIDAYS)){
			values.put(Columns.SCHEDULE_HOLIDAYS, getScheduleHolidays());
		}
	}

	/**
	 * The bit position is the enum ordinal, so reordering ColumnEnum changes which bit each column
	 * uses.
	 */
	private void includeChangeField(final ColumnEnum column){
		assert(column != null);
		changeFields |= (1 << column.ordinal());
	}

	private boolean isFieldChanged(final ColumnEnum column){
		assert(column != null);
		final int mask = 1 << column.ordinal();
		return (changeFields & mask) == mask;
	}

	public int getRepeatId(){
		return repeatId;
	}

	public void setRepeatId(int repeatId){
		includeChangeField(ColumnEnum.REPEAT_ID);
		// An id that matches no RepeatParam becomes REPEAT_OFF.
		this.repeatId = Constraints.RepeatParam.adjustValue(repeatId);
	}

	public int getEveryweekExcludeMask(){
		return everyweekExcludeMask;
	}

	public void setEveryweekExcludeMask(int everyweekExcludeMask){
		includeChangeField(ColumnEnum.EVERYWEEK_EXCLUDE_MASK);
		this.everyweekExcludeMask = adjustEveryweekExcludeMask(everyweekExcludeMask);
	}

	/**
	 * A day outside 1..7 is ignored silently and sets no change bit. The bit edit skips the clamp,
	 * which putContentValues applies later.
	 */
	public void setEveryweek(final int dayOfWeek, final boolean exclude){
		if(dayOfWeek < 1 || dayOfWeek > 7){
			return;
		}
		includeChangeField(ColumnEnum.EVERYWEEK_EXCLUDE_MASK);
		if(exclude){
			everyweekExcludeMask |= 1 << (dayOfWeek - 1);
		}else{
			everyweekExcludeMask &= ~(1 << (dayOfWeek - 1));
		}
	}

	public boolean isEveryweekExclude(final int dayOfWeek){
		return isEveryweekExclude(everyweekExcludeMask, dayOfWeek);
	}

	public static boolean isEveryweekExclude(final int everyweekExcludeMask, final int dayOfWeek){
		return ((1 << (dayOfWeek - 1)) & everyweekExcludeMask) != 0;
	}

	/**
	 * Clamps the mask as a number between MIN and MAX, not bit by bit.
	 */
	public static int adjustEveryweekExcludeMask(int everyweekExcludeMask){
		if(everyweekExcludeMask < Constraints.EVERYWEEK_EXCLUDE_MASK_MIN){
			everyweekExcludeMask = Constraints.EVERYWEEK_EXCLUDE_MASK_MIN;
		}else if(everyweekExcludeMask > Constraints.EVERYWEEK_EXCLUDE_MASK_MAX){
			everyweekExcludeMask = Constraints.EVERYWEEK_EXCLUDE_MASK_MAX;
		}
		return everyweekExcludeMask;
	}

	public int getEverymonthIncludeMask(){
		return everymonthIncludeMask;
	}

	public void setEverymonthIncludeMask(int everymonthIncludeMask){
		includeChangeField(ColumnEnum.EVERYMONTH_INCLUDE_MASK);
		this.everymonthIncludeMask = adjustEverymonthIncludeMask(everymonthIncludeMask);
	}

	/**
	 * Accepts days 1..31 here, though the summary loop shows only EVERYMONTH_DAY_MIN to
	 * EVERYMONTH_DAY_MAX.
	 */
	public void setEverymonth(final int dayOfMonth, final boolean include){
		if(dayOfMonth < 1 || dayOfMonth > 31){
			return;
		}
		includeChangeField(ColumnEnum.EVERYMONTH_INCLUDE_MASK);
		if(include){
			everymonthIncludeMask |= 1 << (dayOfMonth - 1);
		}else{
			everymonthIncludeMask &= ~(1 << (dayOfMonth - 1));
		}
	}

	public boolean isEverymonthInclude(final int dayOfMonth){
		return isEverymonthInclude(everymonthIncludeMask, dayOfMonth);
	}

	public static boolean isEverymonthInclude(final int everymonthIncludeMask, final int dayOfMonth){
		return ((1 << (dayOfMonth - 1)) & everymonthIncludeMask) != 0;
	}

	public static int adjustEverymonthIncludeMask(int everymonthIncludeMask){
		// A mask with no bit inside EVERYMONTH_INCLUDE_MASK_ALL is replaced by the default, the
		// 1st; for example 0 becomes 1.
		if(everymonthIncludeMask == 0 || (everymonthIncludeMask & Constraints.EVERYMONTH_INCLUDE_MASK_ALL) == 0){
			everymonthIncludeMask = Constraints.EVERYMONTH_INCLUDE_MASK_DEFAULT;
		}
		return everymonthIncludeMask;
	}

	public int getScheduleWorkdays(){
		return scheduleWorkdays;
	}

	public void setScheduleWorkdays(int scheduleWorkdays){
		includeChangeField(ColumnEnum.SCHEDULE_WORKDAYS);
		this.scheduleWorkdays = Constraints.SCHEDULE_DAYS_PARAMS.adjustValue(scheduleWorkdays);
	}

	public int getScheduleHolidays(){
		return scheduleHolidays;
	}

	public void setScheduleHolidays(int scheduleHolidays){
		includeChangeField(ColumnEnum.SCHEDULE_HOLIDAYS);
		this.scheduleHolidays = Constraints.SCHEDULE_DAYS_PARAMS.adjustValue(scheduleHolidays);
	}

	/**
	 * Appends a summary ending in ", " so more text can follow; REPEAT_OFF appends nothing. Values
	 * come from the cursor through the cached indexes in colums.
	 */
	public static void addExtraInfo(final Context context, final StringBuilder sb, final Cursor cursor, final ExtraInfoColumns colums){
		final int repeatId = cursor.getInt(colums.repeatIdIndex);
		if(repeatId == Constraints.REPEAT_OFF){
			return;
		}
		switch(cursor.getInt(colums.repeatIdIndex)){
			case Constraints.REPEAT_EVERYDAY:
				sb.append(Constraints.RepeatParam.EVERYDAY.getName(context));
				sb.append(", ");
				break;
			case Constraints.REPEAT_EVERYWEEK:
				final int exclude = cursor.getInt(colums.everyweekExcludeMaskIndex);

				// repeatStart is the first day of the current run and repeatFinish its latest day;
				// a run longer than one day is printed as "first-last".
				int repeatStart = -1;
				int repeatFinish = -1;

				sb.append(Constraints.RepeatParam.EVERYWEEK.getName(context));
				sb.append(": ");
				// Walks display positions 0..6 and maps each to a Calendar weekday with
				// Misc.adjustWeekDay and the cached first day of week. Consecutive positions
				// merge, so if positions 0..4 are not excluded the output is the first name, '-',
				// the fifth name, then ", ".
				for(int i = Constraints.EVERYWEEK_EXCLUDE_INDEX_MIN; i <= Constraints.EVERYWEEK_EXCLUDE_INDEX_MAX; ++i){
					final int index = Misc.adjustWeekDay(i, colums.firstDayOfWeek);
					if(!isEveryweekExclude(exclude, index)){
						if(repeatFinish == -1){
							repeatStart = i;
							repeatFinish = i;
							sb.append(colums.weekdaysStrings[index]);
						}else{
							// A gap closes the previous run, adding "-last" only if the run spans
							// more than one day, then starts a new one.
							if(repeatFinish == i - 1){
								repeatFinish++;
							}else{
								if(repeatStart < repeatFinish){
									sb.append('-');
									sb.append(colums.weekdaysStrings[Misc.adjustWeekDay(repeatFinish, colums.firstDayOfWeek)]);
								}
								sb.append(',');
								sb.append(' ');
								sb.append(colums.weekdaysStrings[index]);
								repeatStart = i;
								repeatFinish = i;
							}
						}
					}
				}
				// Closes the last open run the same way; nothing is added if no day was found.
				if(repeatFinish != -1){
					if(repeatStart < repeatFinish){
						sb.append('-');
						sb.append(colums.weekdaysStrings[Misc.adjustWeekDay(repeatFinish, colums.firstDayOfWeek)]);
					}
					sb.append(',');
					sb.append(' ');
				}
				break;
			case Constraints.REPEAT_EVERYMONTH:
				final int include = cursor.getInt(colums.everymonthIncludeMaskIndex);

				repeatStart = -1;
				repeatFinish = -1;

				sb.append(Constraints.RepeatParam.EVERYMONTH.getName(context));
				sb.append(": ");
				// Same run merging over day numbers. Example: days 1, 2, 3 and 10 give "1-3, 10,
				// ".
				for(int i = Constraints.EVERYMONTH_DAY_MIN; i <= Constraints.EVERYMONTH_DAY_MAX; ++i){
					if(isEverymonthInclude(include, i)){
						if(repeatFinish == -1){
							repeatStart = i;
							repeatFinish = i;
							sb.append(i);
						}else{
							if(repeatFinish == i - 1){
								repeatFinish++;
							}else{
								if(repeatStart < repeatFinish){
									sb.append('-');
									sb.append(repeatFinish);
								}
								sb.append(',');
								sb.append(' ');
								sb.append(i);
								repeatStart = i;
								repeatFinish = i;
							}
						}
					}
				}
				if(repeatFinish != -1){
					if(repeatStart < repeatFinish){
						sb.append('-');
						sb.append(repeatFinish);
					}
					sb.append(',');
					sb.append(' ');
				}
				break;
			case Constraints.REPEAT_SCHEDULE:
				sb.append(Constraints.RepeatParam.SCHEDULE.getName(context));
				sb.append(": ");
				// Printed as "workdays/holidays, ", for example "5/2, ".
				sb.append(cursor.getInt(colums.scheduleWorkdaysIndex));
				sb.append('/');
				sb.append(cursor.getInt(colums.scheduleHolidaysIndex));
				sb.append(',');
				sb.append(' ');
				break;
		}
	}

	/**
	 * Caches cursor column indexes, plus the default Calendar's first weekday and the short
	 * weekday names. Both are taken once at construction, so one instance can serve many rows.
	 */
	public static class ExtraInfoColumns
	{
		final int repeatIdIndex;
		final int everyweekExcludeMaskIndex;
		final int everymonthIncludeMaskIndex;
		final int scheduleWorkdaysIndex;
		final int scheduleHolidaysIndex;

		final int firstDayOfWeek;
		final String[] weekdaysStrings;

		public ExtraInfoColumns(final int repeatIdIndex, final int everyweekExcludeMaskIndex,
									   final int everymonthIncludeMaskIndex, final int scheduleWorkdaysIndex,
									   final int scheduleHolidaysIndex){
			this.firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
			this.weekdaysStrings = Misc.getShortWeekdays();

			this.repeatIdIndex = repeatIdIndex;
			this.everyweekExcludeMaskIndex = everyweekExcludeMaskIndex;
			this.everymonthIncludeMaskIndex = everymonthIncludeMaskIndex;
			this.scheduleWorkdaysIndex = scheduleWorkdaysIndex;
			this.scheduleHolidaysIndex = scheduleHolidaysIndex;
		}
	}

	/**
	 * Each ordinal is a bit position in changeFields; add new entries only at the end.
	 */
	enum ColumnEnum
	{
		REPEAT_ID,
		EVERYWEEK_EXCLUDE_MASK,
		EVERYMONTH_INCLUDE_MASK,
		SCHEDULE_WORKDAYS,
		SCHEDULE_HOLIDAYS,
	}

	public interface Constraints
	{
		/**
		 * These ids are the values stored in the repeat_id column and matched by the switches
		 * above.
		 */
		int REPEAT_OFF = 0;
		int REPEAT_EVERYDAY = 50;
		int REPEAT_EVERYWEEK = 100;
		int REPEAT_EVERYMONTH = 150;
		int REPEAT_SCHEDULE = 200;
		int REPEAT_DEFAULT = REPEAT_OFF;

		int EVERYWEEK_EXCLUDE_MASK_MIN = 0;
		int EVERYWEEK_EXCLUDE_MASK_MAX = Misc.getLowBitsMask(7) - 1;
		int EVERYWEEK_EXCLUDE_MASK_DEFAULT = 65; /* 1000001(2) = sat, sun */

		int EVERYMONTH_INCLUDE_MASK_ALL = Misc.getLowBitsMask(28);
		int EVERYMONTH_INCLUDE_MASK_DEFAULT = 1; /* 1(2) = 1st */

		int EVERYWEEK_EXCLUDE_INDEX_MIN = 0;
		int EVERYWEEK_EXCLUDE_INDEX_MAX = EVERYWEEK_EXCLUDE_INDEX_MIN + 6;

		int EVERYMONTH_INDEX_MIN = 0;
		/**
		 * Month indexes 0..27 map to days 1..28 for the summary loop.
		 */
		int EVERYMONTH_INDEX_MAX = EVERYMONTH_INDEX_MIN + 27;

		int EVERYMONTH_DAY_MIN = EVERYMONTH_INDEX_MIN + 1;
		int EVERYMONTH_DAY_MAX = EVERYMONTH_INDEX_MAX + 1;

		int SCHEDULE_DAYS_MIN = 1;
		int SCHEDULE_DAYS_MAX = 14;
		int SCHEDULE_WORKDAYS_DEFAULT = 5;
		int SCHEDULE_HOLIDAYS_DEFAULT = 2;

		CustomTable.Constraints.IntStepParams SCHEDULE_DAYS_PARAMS = new CustomTable.Constraints.IntStepParams(SCHEDULE_DAYS_MIN, SCHEDULE_DAYS_MAX);

		/**
		 * Declaration order defines the index used by getIndexById and getIdByIndex.
		 */
		enum RepeatParam
		{
			OFF(REPEAT_OFF, R.string.repeat_no),
			EVERYDAY(REPEAT_EVERYDAY, R.string.repeat_everyday),
			EVERYWEEK(REPEAT_EVERYWEEK, R.string.repeat_everyweek),
			EVERYMONTH(REPEAT_EVERYMONTH, R.string.repeat_everymonth),
			SCHEDULE(REPEAT_SCHEDULE, R.string.repeat_schedule );

			public final int id;
			public final int nameId;

			RepeatParam(final int id, final int nameId){
				this.id = id;
				this.nameId = nameId;
			}

			/**
			 * An unknown id yields OFF instead of null.
			 */
			public static RepeatParam getParam(final int id){
				for(final RepeatParam param : values()){
					if(param.id == id){
						return param;
					}
				}
				return OFF;
			}

			/**
			 * Returns the position in values(), or 0 (OFF) for an unknown id.
			 */
			public static int getIndexById(final int id){
				final RepeatParam[] values = values();
				for(int i = 0; i < values.length; ++i){
					if(values[i].id == id){
						return i;
					}
				}
				return 0;
			}

			/**
			 * An out-of-range index is clamped to the first or last entry.
			 */
			public static int getIdByIndex(final int index){
				final RepeatParam[] values = values();
				int correctIndex = index;
				if(correctIndex < 0){
					correctIndex = 0;
				}else if(correctIndex >= values.length){
					correctIndex = values.length - 1;
				}
				return values[correctIndex].id;
			}

			/**
			 * Keeps a known id; anything else becomes REPEAT_OFF.
			 */
			public static int adjustValue(final int value){
				for(final RepeatParam param : values()){
					if(param.id == value){
						return value;
					}
				}
				return REPEAT_OFF;
			}

			public String getName(final Context context){
				return context.getString(nameId);
			}

			public static String[] getNames(final Context context){
				final RepeatParam[] values = values();
				final String[] result = new String[values.length];
				for(int i = 0; i < result.length; ++i){
					result[i] = values[i].getName(context);
				}
				return result;
			}
		}
	}

	/**
	 * Column names used both when reading cursors and when filling ContentValues.
	 */
	public interface Columns
	{
		String REPEAT_ID = "repeat_id";
		String EVERYWEEK_EXCLUDE_MASK = "everyweek_exclude_mask";
		String EVERYMONTH_INCLUDE_MASK = "everymonth_include_mask";
		String SCHEDULE_WORKDAYS = "schedule_workdays";
		String SCHEDULE_HOLIDAYS = "schedule_holidays";
	}
}
