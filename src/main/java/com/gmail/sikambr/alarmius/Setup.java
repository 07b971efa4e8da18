/*
 * Holds build switches, checked by small static methods, along with shared constants: intent
 * action names, an ad unit id, loader ids and notification ids.
 */
package com.gmail.sikambr.alarmius;

public class Setup
{
	private final static boolean DEMO_MODE = false;       // demonstration mode
	private final static boolean FORCED_ADDS_DISABLED = true; // disable adds
	private final static boolean FOR_4PDA = false;

	//intent actions
	public static final String INTENT_ACTION_ALARM_ALERT_ACTIVITY_FINISH = "com.example.alarmius.ALARM_ALERT_ACTIVITY_FINISH";
	public static final String INTENT_ACTION_ALARM_ALERT_ON_TIMER = "com.example.alarmius.ALARM_ALERT_ON_TIMER";
	public static final String INTENT_ACTION_ALARM_ALERT_SERVICE_CHECK = "com.example.alarmius.ALARM_ALERT_SERVICE_CHECK";
	public static final String INTENT_ACTION_ALARM_ALERT_SERVICE_STOP = "com.example.alarmius.ALARM_ALERT_SERVICE_STOP";
	public static final String INTENT_ACTION_ALARM_TEST_WITH_SCREEN_LOCK = "com.example.alarmius.ALARM_TEST_WITH_SCREEN_LOCK";
	public static final String INTENT_ACTION_ALARM_UPDATE_STATUSBAR_AND_WIDGETS = "com.example.alarmius.ALARM_UPDATE_STATUSBAR_AND_WIDGETS";
	public static final String INTENT_ACTION_BIRTHDAY_ALERT = "com.example.alarmius.BIRTHDAY_ALERT";
	public static final String INTENT_ACTION_CHECK_ALARM_SET = "com.example.alarmius.CHECK_ALARM_SET";
	public static final String INTENT_ACTION_DATABASE_REOPENED = "com.example.alarmius.DATABASE_REOPENED";
	public static final String INTENT_ACTION_SETTINGS_CHANGED = "com.example.alarmius.SETTINGS_CHANGED";
	public static final String INTENT_ACTION_TASK_ALERT = "com.example.alarmius.TASK_ALERT";

	//uniq ad unit id for Alarmius
	public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * True only in debug or demo mode; with isDebug returning false and DEMO_MODE false, this
	 * returns false.
	 */
	public static boolean isChangeLanguageEnabled(){
		if(isDebug() || isDemo()){
			return true;
		}else{
			return false;
		}
	}

	public static boolean for4PDA(){
		return FOR_4PDA;
	}

	/**
	 * Starts as the inverse of FORCED_ADDS_DISABLED, which is true here, so the result is false.
	 * The for4PDA debug check can only turn it off.
	 */
	public static boolean isAdModEnabled(){
		boolean result = !FORCED_ADDS_DISABLED;
		if(for4PDA() && isDebug()){
			result = false;
		}
		return result;
	}

	public static boolean isDebug(){
		return false;
	}

	public static boolean isDemo(){
		return DEMO_MODE;
	}

	/**
	 * Each loader needs its own id so its callbacks are not confused with another loader's.
	 */
	public static final int LOADER_ALARMS    = 10;
	public static final int LOADER_TASKS     = 20;
	public static final int LOADER_BIRTHDAYS = 30;
	public static final int LOADER_LANGUAGES = 40;

	/**
	 * Notification ids; posting again with the same id replaces the earlier notification instead
	 * of adding one.
	 */
	public static final int NOTIFY_ALARM_ACTIVE     = 10;
	public static final int NOTIFY_ALARM_ALERTING   = 11;
	public static final int NOTIFY_TASK             = 20;
	public static final int NOTIFY_BIRTHDAY         = 30;

}
