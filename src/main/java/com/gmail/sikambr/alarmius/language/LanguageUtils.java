/*
 * Keeps a user-chosen locale code in default shared preferences and applies it to Locale's default
 * and the app's resources at startup and on configuration changes. It also tells Misc whether that
 * locale uses a 12- or 24-hour clock. Choosing a locale only writes the preference and restarts
 * the process, because currentLocaleCode is loaded from preferences only in appOnCreate. In demo
 * mode, applying a locale also renames the first two alarms through DatabaseProvider.
 */
package com.gmail.sikambr.alarmius.language;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class LanguageUtils {
    private static final String LOCALE_CODE_PREFS = "locale_code";
    /**
     * Null means no locale was chosen, in which case updateLocale leaves the system locale in
     * place.
     */
    public static String currentLocaleCode = null;

    /**
     * When changing the language is disabled, nothing is read and currentLocaleCode stays null.
     */
    public static void appOnCreate(ContextWrapper context) {
        if (Setup.isChangeLanguageEnabled()) {
            currentLocaleCode = Misc.adjustString(PreferenceManager.getDefaultSharedPreferences(context).getString(LOCALE_CODE_PREFS, null));
            updateLocale(context);
        }
    }

    /**
     * Reapplies the chosen locale, since a configuration change can reset the resources
     * configuration set by updateLocale.
     */
    public static void appOnConfigurationChanged(ContextWrapper context) {
        updateLocale(context);
    }

    /**
     * A null locale removes the key, so after the restart the app falls back to the default
     * locale.
     */
    public static void setCurrentLocaleCode(Activity context, Locale new_locale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        if (new_locale == null) {
            editor.remove(LOCALE_CODE_PREFS);
        } else {
            editor.putString(LOCALE_CODE_PREFS, new_locale.toString());
        }
        // commit writes synchronously, so the preference is saved before restartApp kills the
        // process.
        editor.commit();
        restartApp(context);
    }

    public static Locale getCurrentLocale() {
        return decodeLocaleCode(currentLocaleCode);
    }

    private static void updateLocale(ContextWrapper context) {
        Locale locale = decodeLocaleCode(currentLocaleCode);
        // With no locale chosen, the default and resources are left alone and Misc gets 0 hours.
        if (locale == null) {
            Misc.setMaxHours(0);
        } else {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Resources res = context.getBaseContext().getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
            Misc.setMaxHours(getMaxHours(locale));

            if (Setup.isDemo()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                // The same ContentValues is reused, and "name" is overwritten on each pass, giving
                // updates with "_id=1" and "_id=2".
                for (int i = 1; i <= 2; i++) {
                    switch (i) {
                        case 1:
                            values.put("name", context.getString(R.string.demo_alarm_1));
                            break;
                        case 2:
                            values.put("name", context.getString(R.string.demo_alarm_2));
                            break;
                    }
                    String where = "_id=" + i;
                    resolver.update(DatabaseProvider.CONTENT_URI_ALARMS, values, where, null);
                }

            }
        }
    }

    /**
     * Looks for 'H' in the LONG time pattern. For example, "HH:mm:ss z" gives 24 and "h:mm:ss a z"
     * gives 12. A DateFormat that is not a SimpleDateFormat keeps 12.
     */
    public static int getMaxHours(Locale locale) {
        int max_hours = 12;
        DateFormat df = DateFormat.getTimeInstance(DateFormat.LONG, locale);
        if (df instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) df;
            if (sdf.toPattern().indexOf('H') >= 0) {
                max_hours = 24;
            }
        }
        return max_hours;
    }

    public static Locale decodeLocaleCode(String localeCode) {
        localeCode = Misc.adjustString(localeCode);
        if (localeCode == null) {
            return null;
        }
        // Splits on "_" into language, country and variant; for example, "zh_CN" gives
        // Locale("zh", "CN", "").
        String list[] = localeCode.split("_");

        String args[] = new String[3];
        for (int i = 0; i < args.length; i++) {
            if (i < list.length) {
                args[i] = list[i];
            } else {
                args[i] = "";
            }
        }
        // Missing parts become empty strings, so "de" gives Locale("de", "", "").
        return new Locale(args[0], args[1], args[2]);
    }

    public static void restartApp(Activity context) {
        // The copied intent keeps its activity flags; the PendingIntent itself takes none.
        PendingIntent intent = PendingIntent.getActivity( context.getApplicationContext(), 0, new Intent(context.getIntent()), 0);
        // Sets an RTC alarm, which does not wake a sleeping device, to relaunch the current intent
        // one second later, and then kills this process so the app restarts and rereads the
        // preference.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * LocalLoader sorts the entries afterwards, so the order here does not affect the list shown.
     */
    public static Locale[] getDemoLocales() {
        ArrayList<Locale> list = new ArrayList<Locale>();

        list.add(new Locale("af"));
        list.add(new Locale("am"));
        list.add(new Locale("ar"));
        list.add(new Locale("bg"));
        list.add(new Locale("ca"));
        list.add(new Locale("cs"));
        list.add(new Locale("da"));
        list.add(new Locale("de"));
        list.add(new Locale("el"));
        list.add(new Locale("en"));
        list.add(new Locale("es"));
        list.add(new Locale("fa"));
        list.add(new Locale("fi"));
        list.add(new Locale("fr"));
        list.add(new Locale("hi"));
        list.add(new Locale("hr"));
        list.add(new Locale("hu"));
        list.add(new Locale("it"));
        list.add(new Locale("iw"));
        list.add(new Locale("ja"));
        list.add(new Locale("ko"));
        list.add(new Locale("lt"));
        list.add(new Locale("lv"));
        list.add(new Locale("ms"));
        list.add(new Locale("nl"));
        list.add(new Locale("pl"));
        list.add(new Locale("pt"));
        list.add(new Locale("ro"));
        list.add(new Locale("ru"));
        list.add(new Locale("sk"));
        list.add(new Locale("sl"));
        list.add(new Locale("sr"));
        list.add(new Locale("sv"));
        list.add(new Locale("sw"));
        list.add(new Locale("th"));
        list.add(new Locale("tr"));
        list.add(new Locale("uk"));
        list.add(new Locale("vi"));
        list.add(new Locale("zh", "CN"));
        list.add(new Locale("zh", "TW"));
        list.add(new Locale("zu"));

        return list.toArray(new Locale[list.size()]);
    }
}
