/*
 * Builds the about screen once in onCreate and then answers taps on two of its rows through one
 * onClick handler. The version label falls back to the app_version_unknown string when
 * AppUtils.getVersionText gives null. The forum row is shown only when Setup.for4PDA() returns
 * true and gets no click listener. The mail row checks for a handler before it starts anything.
 */
package com.gmail.sikambr.alarmius;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.QuickToast;

/**
 * Shows the version and lets the user write to the developer or open the app's store page.
 */
public class AboutActivity extends CustomActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		displayHomeAsUp(R.drawable.action_about);

		String version = AppUtils.getVersionText(this);
		((TextView) findViewById(R.id.about_version_summary)).setText(version != null ? version : getString(R.string.app_version_unknown));
		findViewById(R.id.about_email_layout).setOnClickListener(this);
		findViewById(R.id.about_google_play_layout).setOnClickListener(this);
		findViewById(R.id.about_forum_4pda_layout).setVisibility(Setup.for4PDA() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_email_layout:
			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.developer_email)));
			mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + AppUtils.getVersionText(this));
			// Without an app that handles the mailto intent the user gets a toast and nothing is
			// started. Otherwise the mail goes through a chooser titled with the send_mail string.
			if (mail.resolveActivity(getPackageManager()) == null) {
				QuickToast.show(this, getText(R.string.no_email_clients_installed));
			} else {
				startActivity(Intent.createChooser(mail, getText(R.string.send_mail)));
			}
			break;
		case R.id.about_google_play_layout:
			// The store row opens the address from the google_play_url string with ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_url))));
			break;
		}
	}
}
