/*
 * Refreshes every kind of scheduled item by calling updateAll on the alarm, task and birthday
 * receivers in that order, whatever intent arrives.
 */
package com.gmail.sikambr.alarmius;

import android.content.Context;
import android.content.Intent;

import com.gmail.sikambr.alarmius.alarms.AlarmReceiver;
import com.gmail.sikambr.alarmius.birthdays.BirthdayReceiver;
import com.gmail.sikambr.alarmius.tasks.TaskReceiver;

public class MainReceiver extends CustomReceiver {
	@Override
	public void receive(Context context, Intent intent) {
		AlarmReceiver.updateAll(context, "MainReceiver.receive()");
		TaskReceiver.updateAll(context);
		BirthdayReceiver.updateAll(context);
	}
}
