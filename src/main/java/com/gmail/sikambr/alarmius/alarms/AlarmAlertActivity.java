/*
 * Full-screen alarm screen that shows over the lock screen, turns the screen on and keeps it on
 * while it displays the time, the alarm name and a snooze control. It is started with an AlarmInfo
 * extra. onCreate and onNewIntent both go through newAlert, so later alarms reuse this screen and
 * merge their snooze settings. Releasing the stop or snooze control, pressing back or a ripple
 * click ends in stopAlert. stopAlert clears pending time updates, tells AlarmAlertService which
 * event stopped it and finishes. finishActivity closes the screen from elsewhere through a
 * broadcast, handled by finishReceiver, that only calls finish.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.strange.RippleDrawable;

public class AlarmAlertActivity extends Activity {

    /**
     * Created with the activity, so its messages, and with them updateTimeText, run on the thread
     * that builds the activity.
     */
    private final LocalHandler localHandler = new LocalHandler();
    /**
     * Set once any shown alarm has a non-zero snooze. It is never cleared, so the snooze control
     * stays visible for later alarms.
     */
    private boolean snoozeExists = false;
    /**
     * The shared snooze length; 0 means the merged alarms disagree and the control shows "zZ".
     */
    private int snoozeMinutes = 0;
    private TextView snoozeTextView;
    /**
     * 0 until the first release or cancel; the first view released decides between snooze and
     * stop.
     */
    private int clickedButton = 0;
    private RippleDrawable rippleDrawable;
    private boolean longClickToStopFlag;
    private TextView alertNameTextView;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_alert);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        alertNameTextView = (TextView) findViewById(R.id.alarm_alert_name);

        ImageButton stopButton = (ImageButton) findViewById(R.id.alarm_alert_stop_imagebutton);

        stopButton.setOnTouchListener(new ButtonListener());

        snoozeTextView = (TextView) findViewById(R.id.alarm_alert_snooze_textview);
        snoozeTextView.setOnTouchListener(new ButtonListener());

        // The array starts at 1, which is the value the flag reads as if the lookup leaves
        // values[0] untouched.
        final int[] values = {SettingsTable.Constraints.ALARM_LONG_CLICK_TO_STOP_DEFAULT};
        Tables.getTableIntValues(this, "settings", "_id=1",
                new String[]{"alarm_long_click_to_stop"}, values);
        // When the flag is set, a ripple on main_layout is created, and clicking it stops the
        // alert as a SCREEN_CLICK.
        longClickToStopFlag = Misc.intToBool(values[0]);
        if (longClickToStopFlag) {
            rippleDrawable = RippleDrawable.createRipple(findViewById(R.id.main_layout), 0xFFFF0000); //color doesn't really matter, it will be set later
            rippleDrawable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAlert(AlarmAlertService.StopEvent.SCREEN_CLICK);
                }
            });
        }

        registerReceiver(finishReceiver, new IntentFilter("com.gmail.sikambr.alarmius.ALARM_ALERT_ACTIVITY_FINISH"));

        newAlert();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(finishReceiver);
        // However the screen closed, its minute refresh ends with it.
        localHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static void finishActivity(Context context) {
        context.sendBroadcast(new Intent("com.gmail.sikambr.alarmius.ALARM_ALERT_ACTIVITY_FINISH"));
    }

    private void updateTimeText() {
        long millis = System.currentTimeMillis();
        // The next refresh is set for 2 s past the next minute boundary so it lands inside the new
        // minute. For example, at 10:15:40 it runs at 10:16:02, a 22 s delay. Each call schedules
        // the next one; stopAlert and onDestroy clear them.
        long nextUpdateMillis = Misc.startMinuteMillis(millis) + 60 * 1000 + 2 * 1000;
        localHandler.sendEmptyMessageDelayed(LocalHandler.UPDATE_TIME_TEXT, nextUpdateMillis - millis);
        int minutes = Misc.convertMillisToMinutes(millis);
        TextView tv = (TextView) findViewById(R.id.alarm_alert_time_text);
            tv.setText(Misc.getMinutesText(this, minutes, Misc.MINUTES_TEXT_MASK_TIME));
        tv = (TextView) findViewById(R.id.alarm_alert_time_ampm);
            tv.setText(Misc.getMinutesText(this, minutes, Misc.MINUTES_TEXT_MASK_AMPM));
    }

    private void newAlert() {
        // Closes open system dialogs, such as the notification shade, so they do not cover the
        // alert.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Get the alarm information from the intent.
        AlarmInfo ai = getIntent().getParcelableExtra(AlarmInfo.INFO_KEY);
        assert ai != null;

        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "newAlert", "[1] alarm=#%d, time=%s", ai.getId(), UserLog.getMillisText(ai.getNextMillis()));
        }
        // Display the time.
        updateTimeText();

        alertNameTextView.setText(ai.getDisplayName(this));
        // Merging example: a first alarm with 10 gives "10". A second alarm with 5 resets the
        // value to 0, so "zZ" is shown. A third alarm with 10 keeps 0, because only a positive
        // value is compared. An alarm with snooze 0 changes nothing.
        if (ai.getSnoozeMinutes() != 0) {
            if (!snoozeExists) {
                snoozeExists = true;
                snoozeMinutes = ai.getSnoozeMinutes();
            } else {
                // Use the same snooze for all.
                if ((snoozeMinutes > 0) && (snoozeMinutes != ai.getSnoozeMinutes())) {
                    snoozeMinutes = 0;
                }
            }
            snoozeTextView.setText((snoozeMinutes > 0) ? ("" + snoozeMinutes) : "zZ");
        }
        snoozeTextView.setVisibility(snoozeExists ? View.VISIBLE : View.GONE);
        // The ripple color tells whether a screen click would come from a snoozable alarm or a
        // stop-only one.
        if (rippleDrawable != null) {
            rippleDrawable.setColor(snoozeExists
                    ? getResources().getColor(R.color.alarm_alert_snooze)
                    : getResources().getColor(R.color.alarm_alert_stop)
            );
        }

        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "newAlert", "[2] alarm=#%d, time=%s",
                        ai.getId(), UserLog.getMillisText(ai.getNextMillis()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, newAlert would read the AlarmInfo from the first intent again.
        setIntent(intent);
        newAlert();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "onStart");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "onPause", "hasWindowFocus()=" + hasWindowFocus());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "onStop");
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not just close the screen. It goes through stopAlert, so the service is told
        // as well.
        stopAlert(AlarmAlertService.StopEvent.BACK_BUTTON);
    }

    /**
     * Any view other than the stop button counts as snooze, including main_layout.
     */
    private boolean isSnoozeClicked() {
        return (clickedButton != R.id.alarm_alert_stop_imagebutton);
    }

    public void stopAlert(AlarmAlertService.StopEvent event) {
        localHandler.removeCallbacksAndMessages(null);
        if (UserLog.isEnabled()) {
            UserLog.log(getClass(), "stopAlert", event.name());
        }
        AlarmAlertService.stopAlertExternal(this, event);
        finish();
    }

    class ButtonListener implements View.OnTouchListener {

        /**
         * Views other than the three listed return false and keep their default touch handling.
         * Returning true on ACTION_DOWN is what makes the later UP or CANCEL arrive here.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.main_layout:
                case R.id.alarm_alert_stop_imagebutton:
                case R.id.alarm_alert_snooze_textview:
                    break;
                default:
                    return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v.getId() == R.id.main_layout) {
                        // On main_layout, a scale of 1 to 1.5 and a full rotation, both centered
                        // on the touch point, repeat forever and reverse every 700 ms. Each child
                        // animation is given the duration and repeat settings directly.
                        float x = event.getX(), y = event.getY();
                        final int animDuration = 700;
                        AnimationSet set = new AnimationSet(false);
                        set.setRepeatCount(Animation.INFINITE);
                        set.setRepeatMode(Animation.REVERSE);
                        set.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, x, y));
                        set.addAnimation(new RotateAnimation(0.0f, 360.0f, x, y));
                        for (Animation a : set.getAnimations()) {
                            a.setDuration(animDuration);
                            a.setRepeatCount(Animation.INFINITE);
                            a.setRepeatMode(Animation.REVERSE);
                        }
                        v.startAnimation(set);
                    } else {
                        Animation a = AnimationUtils.loadAnimation(AlarmAlertActivity.this, R.anim.alarm_alert_button);
                        v.startAnimation(a);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                // CANCEL, such as a gesture taken over by the parent, stops or snoozes the alert
                // exactly like a release.
                case MotionEvent.ACTION_CANCEL:
                    if (clickedButton == 0) {
                        clickedButton = v.getId();
                    }
                    stopAlert(isSnoozeClicked() ? AlarmAlertService.StopEvent.SNOOZE_BUTTON : AlarmAlertService.StopEvent.STOP_BUTTON);
                    return true;
            }
            return false;
        }
    }

    /**
     * Only UPDATE_TIME_TEXT is acted on; messages with any other code are ignored.
     */
    class LocalHandler extends Handler {

        public static final int UPDATE_TIME_TEXT = 10;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME_TEXT:
                    updateTimeText();
                    break;
            }
        }
    }
}
