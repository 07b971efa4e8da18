/*
 * Runs alarm alerts one at a time from a FIFO queue of AlarmInfo objects delivered by start
 * intents. When the queue goes from empty to non-empty, settings are loaded and newAlert runs. It
 * shows a foreground notification and opens the alert activity. It also schedules autostop, sound
 * and vibration through ServiceHandler messages and registers shake and flip sensors. Stop
 * requests from broadcasts, handler messages and sensor gestures all end in stopAlert, which
 * removes the head, writes that alarm's next state through the content provider, then calls
 * newAlert for the next queued alert. relaxResources tears down per-alert state, and AlarmWakeLock
 * keeps a static wake lock held until the queue empties.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Implements Tables.Alarms, which supplies the TABLE_CONTENT_URI that stopAlert notifies after
 * writing alarm rows.
 */
public class AlarmAlertService extends Service implements Tables.Alarms {

  /** Ключ события остановки в интенте */
  static final String EVENT_KEY = "event";

  /**
   * Created during field initialisation, so it uses the looper of the thread that builds the
   * service; relaxResources removes all its pending messages, so no delayed action outlives the
   * alert that scheduled it.
   */
  ServiceHandler serviceHandler = new ServiceHandler();

  /**
   * The head is the alert currently sounding and stays queued until stopAlert polls it; an empty
   * queue means nothing is alerting.
   */
  final Queue<AlertInfo> alertQueue = new LinkedList<>();

  private SensorListener sensorListener;
  private AlarmSoundPlayer soundPlayer;
  private Vibrator vibratorService;

  /**
   * Holds the music stream volume from before an alert changed it; null means there is nothing to
   * restore.
   */
  private Integer savedVolume = null;
  /**
   * Read when the delayed VIBRATE message fires, so it must be set before that message can run.
   */
  private String vibratePatternText;

  /**
   * These four settings are read by loadSettings each time the queue goes from empty to non-empty.
   */
  private boolean useDeviceSoundProfilesFlag;
  private boolean shakeToStopFlag;
  private boolean flipToStopFlag;
  private String voiceTtsEngine;
  /**
   * Set by stopAlert and cleared by newAlert, so sensor events arriving after a stop cannot
   * trigger a second stop.
   */
  private boolean stopped;

  @Override
  public void onCreate() {
    super.onCreate();
    UserLog.init(this);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.gmail.sikambr.alarmius.ALARM_ALERT_SERVICE_STOP");
    intentFilter.addAction("com.gmail.sikambr.alarmius.ALARM_ALERT_SERVICE_CHECK");
    intentFilter.addAction("com.gmail.sikambr.alarmius.DATABASE_REOPENED");

    // On API 33 and later the receiver is registered as not exported. The stop and check senders
    // also set the package, and DATABASE_REOPENED comes from this app's provider, so only this
    // app's broadcasts reach it.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, intentFilter);
    }
  }

  /**
   * Unregisters the receiver before teardown so no stop or check broadcast can reach a
   * half-destroyed service.
   */
  @Override
  public void onDestroy() {
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "onDestroy", "[1]");
    unregisterReceiver(receiver);
    AlarmWakeLock.release();
    relaxResources();
    super.onDestroy();
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "onDestroy", "[2]");
  }

  private void loadSettings() {
    final String[] columns = new String[]{"use_device_sound_profiles", "alarm_shake_to_stop", "alarm_flip_to_stop"};
    // Holds the defaults on entry and is filled in place with the stored values from the single
    // settings row.
    final int[] initValues = new int[]{SettingsTable.Constraints.USE_DEVICE_SOUND_PROFILES_DEFAULT, SettingsTable.Constraints.ALARM_SHAKE_TO_STOP_DEFAULT, SettingsTable.Constraints.ALARM_FLIP_TO_STOP_DEFAULT};
    // Значения считываются в initValues
    Tables.getTableIntValues(this, "settings", "_id=1", columns, initValues);
    useDeviceSoundProfilesFlag = Misc.intToBool(initValues[0]);
    shakeToStopFlag = Misc.intToBool(initValues[1]);
    flipToStopFlag = Misc.intToBool(initValues[2]);
    voiceTtsEngine = Tables.getTableStringValue(this, "settings", "_id=1", "voice_tts_engine", null);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * A new alert is started only when the queue was empty, so an alert already sounding is never
   * interrupted. For example, if two alarms fire together, the second waits until stopAlert polls
   * the first and newAlert takes the second.
   */
  @Override
  public int onStartCommand(Intent startIntent, int flags, int startId) {
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "onStartCommand", "[1]");
    AlarmInfo alarmInfo = startIntent.getParcelableExtra(AlarmInfo.INFO_KEY);
    int result;
    boolean queued = false;
    for (AlertInfo alertInfo : alertQueue)
      queued |= alertInfo.getAlarmInfo().equals(alarmInfo);
    if (alarmInfo == null || queued) {
      if (UserLog.isEnabled())
        UserLog.log(getClass(), "onStartCommand", "[2] alarmInfo is null or already containts");
      // A null or duplicate request only schedules a delayed stop, and that stop fires only if the
      // queue is still empty.
      stopServiceDelayed();
      result = START_NOT_STICKY;
    } else {
      boolean isEmpty = alertQueue.isEmpty();
      alertQueue.add(new AlertInfo(startId, alarmInfo));
      if (isEmpty) {
        loadSettings();
        newAlert();
      }
      if (UserLog.isEnabled())
        UserLog.log(getClass(), "onStartCommand", "[2]");

      // Asks the system to redeliver this intent if the process is killed before the command
      // finishes.
      result = START_REDELIVER_INTENT;
    }
    return result;
  }

  private void stopServiceDelayed() {
    // The five-second delay lets a start arriving shortly afterwards add to the queue before the
    // service stops.
    serviceHandler.sendEmptyMessageDelayed(ServiceHandler.STOP_SELF, TimeUnit.SECONDS.toMillis(5L));
  }

  public static void startAlertExternal(Context context, AlarmInfo alarmInfo) {
    // Takes the shared static wake lock before startService so the device stays awake until
    // newAlert runs.
    AlarmWakeLock.acquireIfNeed(context);
    Intent intent = new Intent(context, AlarmAlertService.class);
    intent.putExtra(AlarmInfo.INFO_KEY, alarmInfo);
    context.startService(intent);
  }

  public static void showAlertExternal(Context context) {
    // setPackage limits delivery to this app's own receiver, which reopens the alert activity for
    // the head alert.
    Intent intent = new Intent("com.gmail.sikambr.alarmius.ALARM_ALERT_SERVICE_CHECK");
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  private Intent getAlertActivityIntent(AlarmInfo alarmInfo) {
    Intent intent = new Intent(this, AlarmAlertActivity.class);
    intent.putExtra(AlarmInfo.INFO_KEY, alarmInfo);
    // NEW_TASK is required to start an activity from a service context, and NO_HISTORY keeps the
    // alert screen out of the back stack.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
    return intent;
  }

  private void newAlert() {
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "newAlert", "[1]");
    // Clears the previous alert's sound, vibration, sensors, pending messages, activity and
    // notification before the next one starts.
    relaxResources();
    if (alertQueue.isEmpty()) {
      if (UserLog.isEnabled())
        UserLog.log(getClass(), "newAlert", "[2] - alertQueue.isEmpty()");
      // When the queue is empty, releasing the wake lock lets the device sleep, and the delayed
      // stop ends the service.
      AlarmWakeLock.release();
      stopServiceDelayed();
    } else {
      stopped = false;
      AlarmWakeLock.acquireIfNeed(this);
      // element() reads the head without removing it; only stopAlert removes it.
      AlarmInfo alarmInfo = alertQueue.element().getAlarmInfo();

      Intent alertIntent = getAlertActivityIntent(alarmInfo);
      NotificationManager notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
      assert notificationManager != null;
      String title = alarmInfo.getName();
      if (TextUtils.isEmpty(title))
        title = getString(R.string.alarm);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
      // with the current alarm.
      Notification note = new Notification.Builder(this)
        .setWhen(System.currentTimeMillis())
        .setSmallIcon(R.drawable.notify_alarm_alert)
        .setTicker(title)
        .setContentTitle(title)
        .setContentIntent(PendingIntent.getActivity(this, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        .getNotification();

      // A fixed notification id is used, and relaxResources removes this notification with
      // stopForeground(true).
      startForeground(Setup.NOTIFY_ALARM_ALERTING, note);

      startActivity(alertIntent);

      // Установим продолжительность тревоги
      long duration = alarmInfo.getAutostopSeconds() * 1000L;
      if (duration <= 0)
        duration = 60 * 60 * 1000L; // 1 hour by default
      serviceHandler.sendEmptyMessageDelayed(ServiceHandler.AUTOSTOP, duration); // Будет автоматически отменено если тревога остановлена другим способом

      // Включим голосовое
      if (alarmInfo.getVoiceFlag()) {
        AlarmVoiceService.voice(this, alarmInfo.decodeVoiceText(this), voiceTtsEngine);
      }

      // Включим звук
      boolean soundFlag = alarmInfo.getSoundFlag();
      // Включим вибровызов
      boolean vibrateFlag = alarmInfo.getVibrateFlag();

      AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      assert audioManager != null;
      // Учтём звуковые профили устройства (звук/вибро/выкл)
      if (useDeviceSoundProfilesFlag) {
        // In silent mode both sound and vibration are suppressed, in vibrate mode only sound is
        // suppressed, and normal mode keeps the alarm's own flags.
        switch (audioManager.getRingerMode()) {
          case AudioManager.RINGER_MODE_SILENT:
            soundFlag = vibrateFlag = false;
            break;
          case AudioManager.RINGER_MODE_VIBRATE:
            soundFlag = false;
            break;
        }
      }

      if (soundFlag && soundPlayer == null) {
        if (savedVolume == null) {
          // The volume is saved only when none is already held, so the value restored later is the
          // one from before any alert changed it.
          savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Установим громкость потока воспроизведения
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The multiplication happens before the integer division. For example, a maximum of 15 at
        // 70 percent gives 1050 / 100 = 10.
        int newStreamVolume = streamMaxVolume * alarmInfo.getVolumePercent() / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newStreamVolume, 0);
        // Установим звук
        soundPlayer = AlarmSoundPlayer.create(this, alarmInfo);
        // Установим задержку
        serviceHandler.sendEmptyMessageDelayed(ServiceHandler.SOUND, alarmInfo.getSoundDelaySeconds() * 1000L); // Миллисекунды
      }

      vibratePatternText = alarmInfo.getVibratePatternText();
      if (vibrateFlag && vibratorService == null) {
        // Only the service handle is stored here; vibration begins when the VIBRATE message
        // arrives.
        vibratorService = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // Установим задержку
        serviceHandler.sendEmptyMessageDelayed(ServiceHandler.VIBRATE, alarmInfo.getVibrateDelaySeconds() * 1000L); // Миллисекунды
      }

      if (sensorListener == null) {
        sensorListener = new SensorListener();
      } else {
        sensorListener.init();
      }

      if (UserLog.isEnabled())
        UserLog.log(getClass(), "newAlert", "[2] alarm=#%d, time=%s",
          alarmInfo.getId(),
          UserLog.getMillisText(alarmInfo.getNextMillis())
        );
    }
  }

  /**
   * Each resource is nulled after release, so calling this twice is harmless; it runs before every
   * new alert and again from onDestroy.
   */
  void relaxResources() {
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "relaxResources", "[1] - begin");
    if (sensorListener != null) {
      sensorListener.unregister();
      sensorListener = null;
    }

    // Eliminate all messages
    serviceHandler.removeCallbacksAndMessages(null);
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "relaxResources", "serviceHandler.removeCallbacksAndMessages");

    // Закроем окошко
    AlarmAlertActivity.finishActivity(this);
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "relaxResources", "AlarmAlertActivity.finishActivity");

    // Выключим голосовое
    AlarmVoiceService.stop(this);
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "relaxResources", "AlarmVoiceService.stop");

    // Выключим звук
    if (soundPlayer != null) {
      soundPlayer.release();
      if (UserLog.isEnabled())
        UserLog.log(getClass(), "relaxResources", "soundPlayer.release");
      soundPlayer = null;
    }

    // Устанавливаем громкость как было раньше
    if (savedVolume != null) {
      AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      if (UserLog.isEnabled())
        UserLog.log(getClass(), "relaxResources", "getSystemService(AUDIO_SERVICE)");
      if (audioManager != null) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        if (UserLog.isEnabled())
          UserLog.log(getClass(), "relaxResources", "audioManager.setStreamVolume");

        // Cleared only after a successful restore, so an unavailable audio manager leaves the
        // value to be restored on a later call.
        savedVolume = null;
      }
    }

    // Выключим вибрирование
    if (vibratorService != null) {
      vibratorService.cancel();
      if (UserLog.isEnabled())
        UserLog.log(getClass(), "relaxResources", "vibratorService.cancel");
      vibratorService = null;
    }
    stopForeground(true);
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "relaxResources", "stopForeground(true)");

    if (UserLog.isEnabled())
      UserLog.log(getClass(), "relaxResources", "[2] - end");
  }

  /**
   * A null event is treated as UNKNOWN. The head is polled before the database work, so newAlert
   * at the end moves on to the next alert even when this one was a test.
   */
  public void stopAlert(StopEvent stopEvent) {
    if (stopEvent == null)
      stopEvent = StopEvent.UNKNOWN;

    // Set first so sensor callbacks stop firing while this stop is being processed.
    stopped = true;

    if (UserLog.isEnabled())
      UserLog.log(getClass(), "stopAlert [1] - " + stopEvent.name());
    boolean snooze;
    AlertInfo alertInfo = alertQueue.poll();
    if (alertInfo != null && !alertInfo.getAlarmInfo().isTesting()) {
      switch (stopEvent) {
        case SNOOZE_BUTTON:
        case BACK_BUTTON:
        case SCREEN_CLICK:
        case SHAKE:
        case FLIP:
          // Gestures and the snooze, back and screen-tap events snooze the alarm, while the stop
          // button, autostop and unknown events end it.
          snooze = true;
          break;
        default:
          snooze = false;
          break;
      }

      ContentResolver resolver = getContentResolver();
      assert resolver != null;

      AlarmInfo alarmInfo;
      try {
        Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CUSTOM, "alarms");
        Cursor cursor = resolver.query(uri, null, "_id=" + alertInfo.getAlarmInfo().getId(), null, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            // Snooze times count from startMinuteMillis of now plus one minute; a 5-minute snooze
            // adds 300000 ms to that base.
            long timeStamp = Misc.startMinuteMillis(System.currentTimeMillis()) + 60L * 1000L;
            do {
              alarmInfo = new AlarmInfo(cursor);
              // Rows already switched off are left unchanged.
              if (alarmInfo.getStateId() != AlarmsTable.Constraints.STATE_OFF) {
                ContentValues values = new ContentValues();
                if (snooze && alarmInfo.getSnoozeMinutes() > 0) {
                  values.put("state_id", AlarmsTable.Constraints.STATE_SNOOZE);
                  values.put("next_millis", timeStamp + alarmInfo.getSnoozeMinutes() * 60L * 1000L);
                } else {
                  // A non-repeating alarm is switched off, while a repeating one is set on and its
                  // next values are computed from a reference time one minute ahead of now.
                  if (alarmInfo.getRepeatData().getRepeatId() == AlarmsTable.Constraints.REPEAT_OFF) {
                    values.put("state_id", AlarmsTable.Constraints.STATE_OFF);
                  } else {
                    alarmInfo.setStateId(AlarmsTable.Constraints.STATE_ON);
                    alarmInfo.getContentValues(values, System.currentTimeMillis() + 60L * 1000L);
                  }
                }
                resolver.update(
                    uri,
                    values,
                    "_id=?",
                    new String[]{
                        Long.toString(alarmInfo.getId()),
                    }
                );
              }
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
      } finally {
        // In the finally block, rescheduling and observer notification run even if the query or an
        // update throws.
        AlarmReceiver.updateAll(this, getClass().getSimpleName() + ".stopAlert()");
        resolver.notifyChange(TABLE_CONTENT_URI, null, false);
      }

    }

    // Starts the next queued alert, or releases the wake lock and schedules the service stop if
    // none remain.
    newAlert();
    if (UserLog.isEnabled())
      UserLog.log(getClass(), "stopAlert [2] - " + stopEvent.name());
  }

  public static void stopAlertExternal(Context context, StopEvent stopEvent) {
    Intent intent = new Intent("com.gmail.sikambr.alarmius.ALARM_ALERT_SERVICE_STOP");
    // The enum travels as a serializable extra and is read back with getSerializableExtra in the
    // receiver.
    intent.putExtra(EVENT_KEY, stopEvent);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("com.gmail.sikambr.alarmius.ALARM_ALERT_SERVICE_STOP")) {
        // A missing extra gives null, which stopAlert turns into UNKNOWN.
        StopEvent stopEvent = (StopEvent)intent.getSerializableExtra(EVENT_KEY);
        stopAlert(stopEvent);
      } else if (action.equals("com.gmail.sikambr.alarmius.ALARM_ALERT_SERVICE_CHECK")) {
        if (!alertQueue.isEmpty())
          startActivity(getAlertActivityIntent(alertQueue.element().getAlarmInfo()));
      } else if (action.equals("com.gmail.sikambr.alarmius.DATABASE_REOPENED")) {
        // A reopened database ends the service outright, and onDestroy then releases all alert
        // resources.
        stopSelf();
      }
    }
  };

  /**
   * Detects shakes from the accelerometer and detects flips from a rotation matrix built from the
   * last accelerometer values and the magnetic field.
   */
  class SensorListener implements SensorEventListener {

    /**
     * The limits are 100 ms minimum spacing between samples, a 500 ms gap that resets the count,
     * 1000 ms minimum between shake stops, 5 strong samples per shake, and a speed threshold of
     * 700.
     */
    private static final int SHAKE_TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 5;
    private static final int SHAKE_FORCE_THRESHOLD = 700;

    private final SensorManager sensorManager;

    /**
     * Stores the last accepted accelerometer sample; the shake check compares against it and the
     * flip check uses it as gravity input.
     */
    private float[] accelerometrValues = {-1, -1, -1};

    private int shakeCount = 0;
    private long shakeLastForce;
    private long shakeLastTime;
    private long shakeLastShake;

    /**
     * Holds 1 when the roll is within 20 degrees of level, -1 when it is beyond 160 degrees, and 0
     * when no position is recorded yet.
     */
    private int screenPosition = 0;
    private float[] rotationMatrix = new float[16];
    private float[] orientationValues = new float[3];

    public SensorListener() {
      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

      if (shakeToStopFlag || flipToStopFlag) {
        // The accelerometer is registered for flip as well, because the rotation matrix needs its
        // values.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
      }
      if (flipToStopFlag) {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
      }
    }

    public void unregister() {
      if (sensorManager != null)
        sensorManager.unregisterListener(this);
    }

    /**
     * Resets the gesture state so a new alert starts counting from scratch.
     */
    public void init() {
      shakeCount = 0;
      screenPosition = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      if (stopped)
        return;

      switch (event.sensor.getType()) {

        case Sensor.TYPE_ACCELEROMETER:
          long timeStamp = System.currentTimeMillis();

          // The shake count restarts if more than 500 ms have passed since the last strong sample.
          if (timeStamp - shakeLastForce > SHAKE_TIMEOUT)
            shakeCount = 0;

          if (timeStamp - shakeLastTime > SHAKE_TIME_THRESHOLD) {
            long timeDifference = timeStamp - shakeLastTime;
            // For example, if the summed axes change by 10 over 125 ms, the speed is 10 / 125 *
            // 10000 = 800, which is above 700 and counts.
            float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - accelerometrValues[0] - accelerometrValues[1] - accelerometrValues[2]) / timeDifference * 10000;
            if (speed > SHAKE_FORCE_THRESHOLD) {
              shakeCount++;

              // The fifth strong sample counts as a shake only if more than a second has passed
              // since the last one. The count resets even when shake-to-stop is off, because the
              // accelerometer also runs for flip.
              if (shakeCount >= SHAKE_COUNT && timeStamp - shakeLastShake > SHAKE_DURATION) {
                shakeLastShake = timeStamp;
                shakeCount = 0;
                if (shakeToStopFlag)
                  stopAlert(StopEvent.SHAKE);
              }
              shakeLastForce = timeStamp;
            }
            // Updated only for accepted samples, so readings less than 100 ms apart are ignored.
            shakeLastTime = timeStamp;
            accelerometrValues[0] = event.values[0];
            accelerometrValues[1] = event.values[1];
            accelerometrValues[2] = event.values[2];
          }
          break;

        case Sensor.TYPE_MAGNETIC_FIELD:


          // getRotationMatrix returns false when no matrix can be computed, and the sample is then
          // skipped.
          if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometrValues, event.values )) {
            SensorManager.getOrientation( rotationMatrix, orientationValues);

              int screenPosition;
              if (Math.abs((int) Math.toDegrees(orientationValues[2])) < 20) {
                screenPosition = 1;
              } else if (Math.abs((int) Math.toDegrees(orientationValues[2])) > 160) {
                screenPosition = -1;
              } else {
                screenPosition = 0;
              }

            // The first reading is stored as the reference position, even when it is 0.
            if (this.screenPosition == 0) {
              this.screenPosition = screenPosition;
              break;
            }
            // The sum is zero only for opposite positions. For example, a stored 1 followed by a
            // roll of 170 degrees (-1) counts as a flip, resets the state and stops the alert.
            if (this.screenPosition + screenPosition == 0) {
              this.screenPosition = 0;
              if (flipToStopFlag)
                stopAlert(StopEvent.FLIP);
            }
          }
          break;
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  }

  class ServiceHandler extends Handler {

    public static final int STOP_SELF = 10;
    public static final int AUTOSTOP = 20;
    public static final int SOUND = 30;
    public static final int VIBRATE = 40;

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case STOP_SELF:
          // The service stops only if the queue is empty, so an alert that arrived during the
          // delay keeps it alive.
          if (alertQueue.isEmpty())
            stopSelf();
          break;
        case AUTOSTOP:
          stopAlert(StopEvent.AUTOSTOP);
          break;
        case SOUND:
          if (soundPlayer != null)
            soundPlayer.start();
          break;
        case VIBRATE:
          if (vibratorService != null) {
            long[] pattern = null;
            if (!TextUtils.isEmpty(vibratePatternText)) {
              // Any non-digit acts as a separator, so "500,1000 300" gives 500, 1000 and 300;
              // empty pieces from adjacent separators fail parsing and are skipped.
              String[] parts = vibratePatternText.split("\\D"); // С разделителями что угодно не являющиеся цифрами
              if (parts != null) {
                ArrayList<Long> list = new ArrayList<>();
                for (String part : parts) {
                  try {
                    list.add(Long.parseLong(part));
                  } catch (Exception e) { } // ignore
                }
                if (list.size() > 0) {
                  pattern = new long[list.size()];
                  for (int i = 0; i < list.size(); i++)
                    pattern[i] = list.get(i);
                }
              }
            }
            if (pattern == null || pattern.length == 0) // Use default values
              pattern = AlarmsTable.Constraints.VIBRATE_PATTERN_LONGS_DEFAULT;
            // Repeat index 0 loops the pattern from its start until relaxResources cancels it.
            vibratorService.vibrate(pattern, 0);
          }
          break;
      }
    }
  }

  /**
   * Pairs a queued alarm with the start id of the command that delivered it.
   */
  static class AlertInfo {
    private final int startId;
    private final AlarmInfo alarmInfo;

    AlertInfo(int startId, AlarmInfo alarmInfo) {
      this.startId = startId;
      this.alarmInfo = alarmInfo;
    }

    public int getStartId() {
      return startId;
    }

    public AlarmInfo getAlarmInfo() {
      return alarmInfo;
    }
  }

  /**
   * stopAlert maps these to snooze or final stop; SNOOZE_BUTTON, BACK_BUTTON, SCREEN_CLICK, SHAKE
   * and FLIP snooze, and the rest stop.
   */
  public enum StopEvent {
    UNKNOWN,
    BACK_BUTTON,
    STOP_BUTTON,
    SNOOZE_BUTTON,
    SCREEN_CLICK,
    AUTOSTOP,
    SHAKE,
    FLIP,
  }

  /**
   * Holds a single static lock shared by the external start call and the service, so every acquire
   * and release in the app refers to the same lock.
   */
  static class AlarmWakeLock {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Skips acquiring while a lock is already held, so repeated alarm starts do not stack locks.
     */
    static void acquireIfNeed(Context context) {
      if (wakeLock != null) {
        if (UserLog.isEnabled())
          UserLog.log(AlarmWakeLock.class, "acquireIfNeed", " - already locked");
      } else {
        acquire(context);
      }
    }

    @SuppressLint("WakelockTimeout")
    static void acquire(Context context) {
      if (UserLog.isEnabled())
        UserLog.log(AlarmWakeLock.class, "acquire", "[1] begin");
      // Releasing first guarantees at most one lock is held at a time.
      release();

      Context appContext = context.getApplicationContext();
      if (UserLog.isEnabled())
        UserLog.log(AlarmWakeLock.class, "context.getApplicationContext");

      PowerManager pm = (PowerManager)appContext.getSystemService(POWER_SERVICE);
      if (UserLog.isEnabled())
        UserLog.log(AlarmWakeLock.class, "acquire", "getSystemService(POWER_SERVICE).isScreenOn()=" + pm.isScreenOn());

      // These flags keep the screen on at full brightness, turn it on when acquired, and keep it
      // lit briefly after release. The lock has no timeout and is held until release() is called.
      wakeLock = pm.newWakeLock(
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
          "SIKAMBR"
      );
      wakeLock.acquire();
      if (UserLog.isEnabled())
        UserLog.log(AlarmWakeLock.class, "acquire", "[2] pm.isScreenOn()=" + pm.isScreenOn());
    }

    /**
     * The field is nulled after release, so later calls do nothing and acquireIfNeed can acquire
     * again.
     */
    static void release() {
      if (wakeLock != null) {
        wakeLock.release();
        if (UserLog.isEnabled())
          UserLog.log(AlarmWakeLock.class, "release");
        wakeLock = null;
      }
    }
  }
}
