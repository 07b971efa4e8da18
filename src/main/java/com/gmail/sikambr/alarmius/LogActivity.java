/*
 * Shows a log file named by intent extras. onCreate checks folder and file and shows a message
 * when either is missing. Otherwise LoadTask reads the file in the background while a progress
 * view is visible. The task keeps its result and a weak link to the activity. On a configuration
 * change the old activity unlinks the task and hands it over through
 * onRetainNonConfigurationInstance. The new activity relinks it, which delivers any result that
 * arrived in between.
 */
package com.gmail.sikambr.alarmius;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class LogActivity extends CustomActivity {
	TextView logText;
	LoadTask loadTask;
	LinearLayout logLayout;
	ViewGroup progressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.log);

		// Shows only the first child of the progress container and hides the rest.
		progressLayout = (ViewGroup) findViewById(R.id.list_content);
		for (int i = 0; i < progressLayout.getChildCount(); i++)
			if (i == 0)
				progressLayout.getChildAt(i).setVisibility(View.VISIBLE);
			else
				progressLayout.getChildAt(i).setVisibility(View.GONE);

		logLayout = (LinearLayout) findViewById(R.id.log_layout);
		logText = (TextView) findViewById(R.id.log_text);
		logText.setText(null);
		logText.setMovementMethod(LinkMovementMethod.getInstance());
		logText.setSelected(true); // Don't remove!

		final String folder = Misc.adjustString(getIntent().getStringExtra(
				"log_folder"));
		String filename = Misc.adjustString(getIntent().getStringExtra(
				"log_filename"));
		// A null filename falls back to alarmius.log; with a null folder the title is just the
		// file name.
		if (filename == null)
			filename = "alarmius.log";

		setTitle(new File(folder, filename).getPath());

		// Only a fresh start checks files and starts loading; a recreated activity takes over the
		// retained task instead.
		if (savedInstanceState == null) {
			if (folder == null)
				setLogText(getString(R.string.select_folder));
			else {
				File dir = new File(folder);
				if (!dir.exists())
					setLogText(getString(R.string.folder_not_found) + "\n"
							+ folder);
				else {
					File logFile = new File(folder, filename);
					if (!logFile.exists())
						setLogText(getString(R.string.file_not_found) + "\n"
								+ logFile.getPath());
					else {
						setLogShown(false);

						loadTask = new LoadTask(this);
						loadTask.execute(new File(folder, filename));
					}
				}
			}
		} else {
			// No task means loading had already finished, so the log view is shown; otherwise
			// progress stays up until link delivers the result.
			loadTask = (LoadTask) getLastNonConfigurationInstance();
			setLogShown(loadTask == null);
			if (loadTask != null)
				loadTask.link(this);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Unlinking stops delivery into the activity being destroyed; the same task object goes to
		// the next instance.
		if (loadTask != null)
			loadTask.unLink();
		return loadTask;
	}

	void setLogText(String text) {
		// Clearing the task means a later configuration change retains nothing, so the next
		// instance shows the log view directly.
		loadTask = null;
		logText.setText(text);
		setLogShown(true);
	}

	void setLogShown(boolean shown) {
		// Cross-fades between the progress and log views and sets their visibility right after
		// starting the animations.
		if (shown) {
			progressLayout.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			logLayout.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			progressLayout.setVisibility(View.GONE);
			logLayout.setVisibility(View.VISIBLE);
		} else {
			progressLayout.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			logLayout.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			progressLayout.setVisibility(View.VISIBLE);
			logLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Static so it holds the activity only through a weak reference, which lets a destroyed
	 * activity be collected.
	 */
	static class LoadTask extends AsyncTask<File, Void, String> {
		WeakReference<LogActivity> wrActivity;
		String logText;

		public LoadTask(LogActivity activity) {
			super();
			link(activity);
		}

		void link(LogActivity activity) {
			wrActivity = new WeakReference<LogActivity>(activity);
			// Relinking replays a result that arrived while no activity was linked.
			if (logText != null)
				deliveryResultText();
		}

		void unLink() {
			wrActivity = null;
		}

		@Override
		protected String doInBackground(File... files) {
			final File logFile = files[0];
			String resultText;
			try {
				FileInputStream stream = new FileInputStream(logFile);
				// The buffer is sized from available() and filled by one read(); the bytes decode
				// with the platform default charset, and an exception's message becomes the text.
				int size = stream.available();
				byte[] buffer = new byte[size];
				stream.read(buffer);
				stream.close();
				resultText = new String(buffer);
				// An empty file gives an empty string shown without the begin and end markers.
				if (!TextUtils.isEmpty(resultText))
					resultText = "-= begin of log=-\r\n\r\n" + resultText
							+ "\r\n-= end of log=-";
			} catch (Exception e) {
				resultText = e.getLocalizedMessage();
			}

			return resultText;
		}

		void outResultText(String resultText) {
			logText = resultText;
			deliveryResultText();
		}

		void deliveryResultText() {
			WeakReference<LogActivity> wr = wrActivity;
			// Delivery is dropped while unlinked or after the activity is collected; the text
			// stays in logText for the next link.
			if (wr == null)
				return;
			LogActivity activity = wr.get();
			if (activity == null)
				return;

			activity.setLogText(logText);
		}

		@Override
		protected void onPostExecute(String resultText) {
			super.onPostExecute(resultText);
			outResultText(resultText);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation also ends the progress view, showing a fixed message instead of the
			// file.
			outResultText("Canceled");
		}

	}
}
