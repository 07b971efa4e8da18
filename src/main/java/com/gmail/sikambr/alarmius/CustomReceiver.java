/*
 * Broadcast receiver base that initializes the user log, then runs the subclass receive() between
 * two entries tagged [1] and [2]. Each entry carries the action's last segment and is written only
 * while logging is enabled.
 */
package com.gmail.sikambr.alarmius;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CustomReceiver extends BroadcastReceiver {

	public abstract void receive(Context context, Intent intent);

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		UserLog.init(context);
		if (UserLog.isEnabled()) {
			UserLog.log(getClass(), "onReceive", "[1] "
					+ Misc.getActionLastSegment(action));
		}

		receive(context, intent);

		if (UserLog.isEnabled()) {
			UserLog.log(getClass(), "onReceive", "[2] "
					+ Misc.getActionLastSegment(action));
		}

	}
}
