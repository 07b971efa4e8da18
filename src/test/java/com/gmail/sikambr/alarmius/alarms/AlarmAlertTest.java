/*
 * Runs the alert path end to end under Robolectric. A saved alarm arms a timer, firing it starts
 * AlarmAlertService, and the service opens AlarmAlertActivity, plays sound through shadowed
 * MediaPlayers, vibrates and hands speech to AlarmVoiceService. Two pieces of state are shared
 * across steps: the players list, filled by the create listener registered in setUp, and the
 * service controller, which ring() reuses so later deliveries reach the running instance. Delays,
 * fades, autostop and the minute refresh are reached by advancing the main looper by simulated
 * durations.
 */
package com.gmail.sikambr.alarmius.alarms;

import static com.gmail.sikambr.alarmius.alarms.AlarmAlertKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {
    /**
     * Gives each test its own files and folders for the sound-file and sound-folder cases.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds every MediaPlayer created during the test, in creation order, so the player just made
     * is players.get(players.size() - 1).
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Aligns Robolectric's clock with the real time and drops cached settings before any alarm
        // is built.
        AlarmAlertKit.setUp();
        // The device has a default alarm ringtone that plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The media info above gives the default alarm ringtone a 60000 ms length and a
        // preparation delay of 0, so fallback players can prepare and start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Reads the current text of a TextView on the alert screen by its id.
     */
    private static String text(ActivityController<AlarmAlertActivity> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    /**
     * A full alert: the screen's texts, music volume, delayed and faded sound, vibration, voice,
     * and the autostop that puts everything back.
     */
    @Test
    public void alarmTimeShowsTheAlertWithSoundVibrationVoiceAndAutostop() throws Exception {
        File song = tmp.newFile("song.mp3");
        // Registers the temporary file with the player shadow so a player given this file has
        // media to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AlarmInfo info = newAlarm("Wake up");
        info.setSnoozeMinutes(5);
        info.setAutostopSeconds(60);
        info.setSoundFlag(true);
        info.setSoundSourceId(1);
        info.setSoundFileUriString(Uri.fromFile(song).toString());
        info.setSoundDelaySeconds(3);
        info.setFadeInSeconds(30);
        info.setVolumePercent(50);
        info.setVibrateFlag(true);
        // Mixed separators are used on purpose: the vibration check later expects {0, 500, 1000}.
        info.setVibratePatternText("0,500, 1000");
        info.setVoiceFlag(true);
        // The [name] placeholder is expected to become the alarm's name, giving "Good morning,
        // Wake up".
        info.setVoiceText(app(), "Good morning, [name]");
        save(info);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The starting volume of 3 is what the autostop check later expects to be restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        fireArmedAlarm();
        ServiceController<AlarmAlertService> service = runAlertService(null);
        ActivityController<AlarmAlertActivity> screen = alertScreen();

        assertEquals("Wake up", text(screen, R.id.alarm_alert_name));
        String shown = text(screen, R.id.alarm_alert_time_text);
        // Either the current minute or the one before is accepted, so the check still passes if a
        // minute boundary falls between the alert and this line.
        assertTrue(shown.equals(Misc.getMinutesText(app(), Misc.convertMillisToMinutes(now()), 1))
                || shown.equals(Misc.getMinutesText(app(), Misc.convertMillisToMinutes(now() - 60_000L), 1)));
        assertEquals("5", text(screen, R.id.alarm_alert_snooze_textview));
        // The alert sets 50% of the stream maximum using integer division; for example, a maximum
        // of 15 gives 15 * 50 / 100 = 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The file's player waits for the sound delay, then starts quietly (fade-in).
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        // The 3-second sound delay means the player has not started until the looper is advanced
        // by 3 s.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Fade-in runs over 30 s, so just after starting, the volume is still near zero.
        assertTrue(shadowOf(player).getLeftVolume() < 0.05f);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 500, 1000}, shadowOf(vibrator).getPattern());
        assertTrue(shadowOf(vibrator).isVibrating());

        // The voice service speaks the decoded text once the engine (which knows the language) is ready.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        // The alert service started the voice service; the captured intent carries the already
        // decoded text.
        Intent voice = nextStartedService(AlarmVoiceService.class);
        assertEquals("Good morning, Wake up", voice.getStringExtra(AlarmVoiceService.VOICE_TEXT));
        ServiceController<AlarmVoiceService> voiceService =
                org.robolectric.Robolectric.buildService(AlarmVoiceService.class, voice).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init is completed by hand, and nothing is expected to be spoken before it
        // succeeds.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Good morning, Wake up", shadowOf(tts).getLastSpokenText());
        // A later text goes to the engine that is ready; a sticky restart without an intent says nothing.
        voiceService.get().onStartCommand(new Intent().putExtra(AlarmVoiceService.VOICE_TEXT, "Still ringing"), 0, 2);
        assertEquals("Still ringing", shadowOf(tts).getLastSpokenText());
        // No assertion follows: the call passes only if a null intent is accepted without
        // throwing.
        voiceService.get().onStartCommand(null, 0, 3);

        // Autostop after 60 s: the one-shot alarm turns off and everything is put back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(screen.get().isFinishing());
        assertEquals(0, state(info.getId()));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(vibrator).isVibrating());
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // With the one-shot alarm now off, no alert timer should stay armed.
        assertNull(armedAlarm());
        // The closed screen no longer refreshes its time each minute.
        screen.destroy();
        ((TextView) screen.get().findViewById(R.id.alarm_alert_time_text)).setText("");
        // The text was blanked after destroy, and 62 s covers at least one minute boundary, so a
        // surviving per-minute refresh would overwrite it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals("", text(screen, R.id.alarm_alert_time_text));
    }

    /**
     * Drives AlarmSoundPlayer directly: a new start or pause must end any fade still running from
     * the previous call.
     */
    @Test
    public void aNewFadeEndsTheFadeBeforeIt() throws Exception {
        AlarmInfo info = newAlarm("Fades");
        info.setFadeInSeconds(10);
        AlarmSoundPlayer sound = AlarmSoundPlayer.create(app(), info);
        // create() has just made this sound's player, so it is the last one in the list.
        MediaPlayer player = players.get(players.size() - 1);
        // Muted while fading in: it stays muted.
        sound.start();
        // pause(0) mutes at once; the 300 ms real-time sleep gives the unfinished fade-in time to
        // raise the volume again if it were still running.
        sound.pause(0);
        Thread.sleep(300);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // Started again while fading out: it keeps playing.
        sound.pause(1000);
        sound.start();
        Thread.sleep(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        sound.release();
    }

    /**
     * Sound source fallbacks: a missing file or missing folder shows a toast and plays the default
     * ringtone, while a folder the media store knows yields one of its files.
     */
    @Test
    public void soundComesFromTheFileTheFolderOrTheDefault() throws Exception {
        AlarmInfo info = newAlarm("Missing file");
        info.setSoundFlag(true);
        info.setSoundSourceId(1);
        // Source id 1 with a path that does not exist; the toast is expected to show the path
        // taken from the URI.
        info.setSoundFileUriString("file:///nowhere/song.mp3");
        info.setFadeInSeconds(0);
        info.setVolumePercent(100);
        save(info);
        fireArmedAlarm();
        runAlertService(null);
        assertEquals(app().getString(R.string.file_not_found) + "\n/nowhere/song.mp3", ShadowToast.getTextOfLatestToast());
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Fade-in 0 and volume 100 mean the fallback player starts at full volume 1.0 at once.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        // A folder that does not exist: the toast says so and the default plays as well.
        AlarmInfo folder = newAlarm("Missing folder");
        folder.setSoundFlag(true);
        // Source id 50 selects a folder, the same value the editor test stores when the folder
        // radio button is chosen.
        folder.setSoundSourceId(50);
        folder.setSoundFolder("/nowhere");
        // create() still returns a player here, because the default ringtone is used instead.
        assertNotNull(AlarmSoundPlayer.create(app(), folder));
        assertEquals(app().getString(R.string.folder_not_found) + "\n/nowhere", ShadowToast.getTextOfLatestToast());

        // A folder of sounds that the device's media store knows: a file of it is picked and played.
        File dir = tmp.newFolder("sounds");
        File tune = new File(dir, "tune.mp3");
        assertTrue(tune.createNewFile());
        // The provider reads this static array, so the paths must be set before the app queries
        // it.
        MediaStoreOnDevice.files = new String[]{tune.getPath()};
        // Registers the fake provider under the "media" authority, which MediaStore URIs use, so
        // the app's media queries reach it.
        org.robolectric.Robolectric.buildContentProvider(MediaStoreOnDevice.class).create("media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(tune)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        folder.setSoundFolder(dir.getPath());
        AlarmSoundPlayer fromFolder = AlarmSoundPlayer.create(app(), folder);
        // The player reports the picked file's name, and tune.mp3 is the only file offered.
        assertEquals("tune.mp3", fromFolder.soundDisplayName);
    }

    /** The device's media store: audio files with their paths. */
    public static class MediaStoreOnDevice extends android.content.ContentProvider {
        /**
         * Static so the test can set the paths without holding the provider instance Robolectric
         * builds.
         */
        static String[] files = {};

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row fills the requested columns with the path and then 1; MatrixCursor rejects
            // rows whose length differs from the projection, so the query must ask for exactly two
            // columns.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            for (String f : files) c.addRow(new Object[]{f, 1});
            return c;
        }

        /**
         * Every other provider operation is a no-op; only query matters to the sound player.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Kept across ring() calls so each new delivery starts the same running service, as the system
     * would with a live service.
     */
    private ServiceController<AlarmAlertService> service;

    /** The alarm's timer fires and the alert screen comes up. */
    private ActivityController<AlarmAlertActivity> ring() throws Exception {
        fireArmedAlarm();
        // On the first ring the field is null and a new service is built; after that the same
        // controller receives the start.
        service = runAlertService(service);
        return alertScreen();
    }

    /**
     * Each action becomes a MotionEvent at (1, 1) with down and event time 0, and the looper is
     * then idled so posted handlers run.
     */
    private static void touch(View v, int... actions) {
        for (int a : actions) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 1, 1, 0));
        idle();
    }

    /**
     * A plain tap: finger down, then up.
     */
    private static final int[] TAP = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};

    /**
     * Stop, snooze, Back, shake and long press on the alert screen, each checked through the
     * alarm's stored state and next time.
     */
    @Test
    public void stopAndSnoozeBranches() throws Exception {
        // Stop on a one-shot alarm turns it off.
        AlarmInfo once = newAlarm("Once");
        once.setSnoozeMinutes(5);
        save(once);
        ActivityController<AlarmAlertActivity> screen = ring();
        touch(screen.get().findViewById(R.id.alarm_alert_stop_imagebutton), TAP);
        assertTrue(screen.get().isFinishing());
        assertEquals(0, state(once.getId()));

        // Snooze stores the alarm snoozed for 5 minutes from the next whole minute and re-arms it.
        AlarmInfo daily = newAlarm("Daily");
        daily.setSnoozeMinutes(5);
        daily.getRepeatData().setRepeatId(50);
        // The time is set to the current minute, which has already started, so the stored next
        // time falls on a following day.
        daily.setTimeMinutes(Misc.convertMillisToMinutes(now()));
        save(daily);
        long tomorrow = nextMillis(daily.getId());
        screen = ring();
        // Snooze counts 5 minutes from the next whole minute: for example, a now of 10:00:40 gives
        // 10:00 + 1 + 5 minutes = 10:06.
        long before = Misc.startMinuteMillis(now()) + 6 * 60_000L;
        touch(screen.get().findViewById(R.id.alarm_alert_snooze_textview), TAP);
        long snoozed = nextMillis(daily.getId());
        assertEquals(2, state(daily.getId()));
        // One extra minute is allowed in case the minute rolls over between computing the expected
        // value and the tap.
        assertTrue(snoozed == before || snoozed == before + 60_000L);
        assertEquals(snoozed, armedAlarm().getTriggerAtMs());
        // Back snoozes too; Stop on a repeating alarm moves it to its next day.
        screen = ring();
        screen.get().onBackPressed();
        idle();
        assertEquals(2, state(daily.getId()));
        screen = ring();
        touch(screen.get().findViewById(R.id.alarm_alert_stop_imagebutton), TAP);
        // Stop on a repeating alarm leaves it active (state 1) and returns its next time to the
        // one stored before it rang.
        assertEquals(1, state(daily.getId()));
        assertEquals(tomorrow, nextMillis(daily.getId()));

        // With snooze off there is no snooze button, and Back ends the alarm.
        AlarmInfo noSnooze = newAlarm("No snooze");
        save(noSnooze);
        screen = ring();
        // newAlarm sets snooze to 0, so the snooze control is hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.alarm_alert_snooze_textview).getVisibility());
        screen.get().onBackPressed();
        idle();
        assertEquals(0, state(noSnooze.getId()));

        // A shake (five strong movements) snoozes.
        android.hardware.SensorManager sm = (android.hardware.SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must be added before ring() so the alert screen finds a sensor to
        // listen to.
        android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        AlarmInfo shaken = newAlarm("Shaken");
        shaken.setSnoozeMinutes(10);
        save(shaken);
        screen = ring();
        // The x values alternate 0, 20, 0, 20, 0, 20, giving five jumps of 20 between consecutive
        // readings, spaced 150 ms apart in real time.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(150);
            shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{i % 2 * 20, 0, 0}).build());
        }
        idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(2, state(shaken.getId()));

        // A long press on the screen (setting on by default) ends the alert once the ripple fills it.
        AlarmInfo pressed = newAlarm("Pressed");
        save(pressed);
        screen = ring();
        View main = screen.get().findViewById(R.id.main_layout);
        // A quick tap does not stop the alarm, so it stays active.
        touch(main, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(1, state(pressed.getId()));
        touch(main, MotionEvent.ACTION_DOWN);
        // Holding the finger down for 2 simulated seconds lets the ripple fill the screen, which
        // ends the alert.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.get().isFinishing());
        assertEquals(0, state(pressed.getId()));
    }

    /**
     * Two alarms due in the same minute, plus a repeat delivery of the first, must alert one at a
     * time and only once each.
     */
    @Test
    public void alarmsDueTogetherAlertOneAfterTheOther() throws Exception {
        AlarmInfo first = save(newAlarm("First"));
        AlarmInfo second = newAlarm("Second");
        second.setTimeMinutes(first.getTimeMinutes());
        save(second);
        ActivityController<AlarmAlertActivity> screen = ring();
        assertEquals("First", text(screen, R.id.alarm_alert_name));
        // The timer is re-armed while the first rings (a save): the same alarm is delivered again.
        AlarmReceiver.updateAll(app(), "test");
        fireArmedAlarm();
        service = runAlertService(service);
        // The second alarm's own delivery is queued behind it.
        AlarmAlertService.startAlertExternal(app(), AlarmInfo.createById(app(), second.getId()));
        service = runAlertService(service);

        touch(screen.get().findViewById(R.id.alarm_alert_stop_imagebutton), TAP);
        assertEquals(0, state(first.getId()));
        screen = alertScreen();
        assertEquals("Second", text(screen, R.id.alarm_alert_name));
        touch(screen.get().findViewById(R.id.alarm_alert_stop_imagebutton), TAP);
        assertEquals(0, state(second.getId()));
        // Nothing rings again after Stop.
        assertNull(alertScreen());
        // After both Stops, the service's queue holds nothing.
        assertTrue(service.get().alertQueue.isEmpty());
    }

    /**
     * A testing alarm reaches the same alert, but snoozing it writes nothing to the alarms table.
     */
    @Test
    public void previewReachesTheSameAlertAndLeavesTheAlarmAlone() {
        AlarmInfo preview = newAlarm("Preview");
        preview.setSnoozeMinutes(5);
        preview.setTesting(true);
        AlarmAlertService.startAlertExternal(app(), preview);
        service = runAlertService(null);
        ActivityController<AlarmAlertActivity> screen = alertScreen();
        assertEquals("Preview", text(screen, R.id.alarm_alert_name));
        touch(screen.get().findViewById(R.id.alarm_alert_snooze_textview), TAP);
        assertTrue(screen.get().isFinishing());
        try (android.database.Cursor c = app().getContentResolver().query(
                com.gmail.sikambr.alarmius.database.DatabaseProvider.CONTENT_URI_ALARMS, null, null, null, null)) {
            // No test step saves an alarm, so a count of 0 shows the preview's snooze stored
            // nothing.
            assertEquals(0, c.getCount());
        }
    }

    /**
     * The database-reopened broadcast makes the running alert service stop itself.
     */
    @Test
    public void reopeningTheDatabaseStopsTheAlertService() {
        AlarmAlertService.startAlertExternal(app(), newAlarm("Any"));
        service = runAlertService(null);
        app().sendBroadcast(new Intent("com.gmail.sikambr.alarmius.DATABASE_REOPENED"));
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
