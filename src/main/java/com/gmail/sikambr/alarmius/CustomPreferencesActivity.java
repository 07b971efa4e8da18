/*
 * Preference screen base that funnels spinner selections and user seek-bar moves into viewChanged.
 * On each resume it sets canViewChanged and calls viewChanged(null), so subclasses can refresh
 * dependent views in one place.
 */
package com.gmail.sikambr.alarmius;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;

public class CustomPreferencesActivity extends CustomActivity {
	protected boolean canViewChanged = false;

	protected void onResume() {
		super.onResume();
		canViewChanged = true;
		viewChanged(null);
	}

	protected void viewChanged(View view) {

	}

	public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			viewChanged(parent);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress set from code is ignored; only user drags trigger viewChanged.
			if (fromUser)
				viewChanged(seekBar);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

}
