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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AlarmAlertKit.setUp();
        // The device has a default alarm ringtone that plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static String text(ActivityController<AlarmAlertActivity> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    @Test
    public void alarmTimeShowsTheAlertWithSoundVibrationVoiceAndAutostop() throws Exception {
        File song = tmp.newFile("song.mp3");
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
        info.setVibratePatternText("0,500, 1000");
        info.setVoiceFlag(true);
        info.setVoiceText(app(), "Good morning, [name]");
        save(info);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        fireArmedAlarm();
        ServiceController<AlarmAlertService> service = runAlertService(null);
        ActivityController<AlarmAlertActivity> screen = alertScreen();

        assertEquals("Wake up", text(screen, R.id.alarm_alert_name));
        int minutes = Misc.convertMillisToMinutes(System.currentTimeMillis());
        assertEquals(Misc.getMinutesText(app(), minutes, 1), text(screen, R.id.alarm_alert_time_text));
        assertEquals("5", text(screen, R.id.alarm_alert_snooze_textview));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The file's player waits for the sound delay, then starts quietly (fade-in).
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(shadowOf(player).getLeftVolume() < 0.05f);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 500, 1000}, shadowOf(vibrator).getPattern());
        assertTrue(shadowOf(vibrator).isVibrating());

        // The voice service speaks the decoded text once the engine (which knows the language) is ready.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        Intent voice = nextStartedService(AlarmVoiceService.class);
        assertEquals("Good morning, Wake up", voice.getStringExtra(AlarmVoiceService.VOICE_TEXT));
        org.robolectric.Robolectric.buildService(AlarmVoiceService.class, voice).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Good morning, Wake up", shadowOf(tts).getLastSpokenText());

        // Autostop after 60 s: the one-shot alarm turns off and everything is put back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(screen.get().isFinishing());
        assertEquals(0, state(info.getId()));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(armedAlarm());
    }

    @Test
    public void soundFallsBackToTheDefaultRingtone() throws Exception {
        AlarmInfo info = newAlarm("Missing file");
        info.setSoundFlag(true);
        info.setSoundSourceId(1);
        info.setSoundFileUriString("file:///nowhere/song.mp3");
        info.setFadeInSeconds(0);
        info.setVolumePercent(100);
        save(info);
        fireArmedAlarm();
        runAlertService(null);
        assertEquals(app().getString(R.string.file_not_found) + "\n/nowhere/song.mp3", ShadowToast.getTextOfLatestToast());
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        // A folder that does not exist: the toast says so and the default plays as well.
        AlarmInfo folder = newAlarm("Missing folder");
        folder.setSoundFlag(true);
        folder.setSoundSourceId(50);
        folder.setSoundFolder("/nowhere");
        assertNotNull(AlarmSoundPlayer.create(app(), folder));
        assertEquals(app().getString(R.string.folder_not_found) + "\n/nowhere", ShadowToast.getTextOfLatestToast());
    }
}
