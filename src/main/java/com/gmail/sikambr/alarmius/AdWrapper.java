/*
 * Ad wrapper whose factory always returns null and whose pause, resume, destroy and getView do
 * nothing, so callers must handle null.
 */
package com.gmail.sikambr.alarmius;

import android.content.Context;
import android.view.View;

public class AdWrapper {
	private AdWrapper() {
	};

	public static AdWrapper createInstance(Context context, String adUnitId) {
		return null;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	public View getView() {
		return null;
	}
}
