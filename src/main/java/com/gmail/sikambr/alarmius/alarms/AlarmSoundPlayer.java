/*
 * Chooses an alarm sound, plays it on a looping MediaPlayer and fades its volume in or out. create
 * picks a single file, a random track under a folder found through MediaStore, or the system
 * default alarm sound, and falls back to the default when the choice is missing or fails to load.
 * It returns null only if no player can be built. start and pause cancel any running fade and
 * start a daemon Timer that moves an integer level one step per tick, and updateVolume maps that
 * level to the player's volume on a logarithmic curve. The public methods and every tick lock the
 * instance, and release clears the player so later ticks stop.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.QuickToast;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sound player with fade-in and fade-out
 */
@SuppressWarnings("UnsecureRandomNumberGeneration")
public class AlarmSoundPlayer implements Tables.Alarms
   {
   private final static int INT_VOLUME_MIN = 0;
   private final static int INT_VOLUME_MAX = 100;
   private final static float FLOAT_VOLUME_MIN = 0;
   private final static float FLOAT_VOLUME_MAX = 1;
   /**
    * Fade-in length in milliseconds, taken from the alarm's seconds times 1000. A value of 0 or
    * less starts at full volume with no timer.
    */
   private final int fadeDuration;
   /**
    * This is set only when a folder track was chosen, and holds the file name without its path;
    * otherwise it is null.
    */
   public String soundDisplayName;
   /**
    * The level step, kept within 0..100 by updateVolume.
    */
   private int currentVolume;
   private MediaPlayer mediaPlayer;
   /**
    * The fade that runs now. A new start or pause cancels it, so only one fade moves the level.
    */
   private Timer fadeTimer;

   private AlarmSoundPlayer(MediaPlayer mediaPlayer, int fadeDuration, String soundDisplayName)
      {
      this.fadeDuration = fadeDuration;
      this.soundDisplayName = soundDisplayName;
      this.mediaPlayer = mediaPlayer;
      mediaPlayer.setLooping(true);

      // Any playback error releases the player. Returning true reports the error as handled.
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
      {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
         {
         release();
         return true;
         }
      });
      }

   public static AlarmSoundPlayer create(Context context, AlarmInfo alarmInfo)
      {
      @SuppressWarnings("TooBroadScope")
      Uri soundUri = null;
      String name = null;

      AlarmsTable.Constraints.SoundSourceParam soundSource =
         AlarmsTable.Constraints.SoundSourceParam.getParam(alarmInfo.getSoundSourceId());
      switch (soundSource)
         {
         case FILE:
            // A null from getValidFileUri leaves the default alarm sound in use.
            soundUri = Misc.getValidFileUri(alarmInfo.getSoundFileUriString());
            break;
         case FOLDER:
            String soundFolder = alarmInfo.getSoundFolder();
            // An empty folder setting falls through to the default sound without a toast.
            if (!TextUtils.isEmpty(soundFolder))
               {
               File folder = new File(soundFolder);
               if (!folder.exists())
                  {
                  QuickToast.show(context, context.getString(R.string.folder_not_found)
                                           + "\n" + soundFolder);
                  }
               else
                  {
                  ContentResolver cr = context.getContentResolver();
                  assert cr != null;
                  // The query selects external audio rows whose path starts with the folder, so
                  // files in subfolders match as well.
                  Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                           new String[]{MediaStore.Audio.AudioColumns.DATA,
                                                        MediaStore.Audio.AudioColumns.IS_MUSIC},
                                           MediaStore.Audio.AudioColumns.DATA + " like "
                                           + DatabaseUtils.sqlEscapeString(soundFolder + "%"),
                                           null, null);
                  if (cursor != null)
                     {
                     try
                        {
                        int count = cursor.getCount();
                        if (count > 0)
                           {
                           Random random = new Random();
                           // Any row can be chosen; for example, a count of 12 gives a position
                           // from 0 to 11.
                           int whichItem = random.nextInt(count);
                           cursor.moveToPosition(whichItem);
                           String soundFile = cursor.getString(0);
                           File file = new File(soundFile);
                           soundUri = Uri.fromFile(file);
                           name = file.getName();
                           }
                        }
                     finally
                        {
                        cursor.close();
                        }
                     }
                  if (soundUri == null)
                     {
                     QuickToast.show(context, context.getString(R.string.folder_not_contain_sound_files)
                                              + "\n" + soundFolder);
                     }
                  }
               }
            break;
         default:
            // use default sound
            break;
         }

      // A URI that no longer resolves shows a toast and falls back to the default sound.
      if (soundUri != null && !Misc.mediaUriExists(context, soundUri))
         {
         QuickToast.show(context, context.getString(R.string.file_not_found)
                                  + "\n" + soundUri.getPath());
         soundUri = null;
         }

      MediaPlayer mediaPlayer = MediaPlayer.create(
         context, soundUri != null ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

      // MediaPlayer.create returns null when it cannot prepare the source, so the default sound is
      // tried once before giving up.
      if (mediaPlayer == null && soundUri != null)
         {
         QuickToast.show(context, context.getString(R.string.cannot_load_sound_file)
                                  + "\n" + soundUri.getPath());
         mediaPlayer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
         }

      if (mediaPlayer == null)
         {
         UserLog.showError(context, "Cannot create MediaPlayer");
         return null;
         }

      // For example, a fade-in of 30 seconds becomes 30000 ms.
      return new AlarmSoundPlayer(mediaPlayer, alarmInfo.getFadeInSeconds() * 1000, name);
      }

   /**
    * Synchronized with the fade ticks, which run on their timer's thread, so no tick reaches a
    * released player.
    */
   public synchronized void release()
      {
      if (mediaPlayer != null)
         {
         // The field is cleared before release, so updateVolume and the ticks find null and no
         // longer use the player.
         MediaPlayer playerToRelease = mediaPlayer;
         mediaPlayer = null;
         playerToRelease.reset();
         playerToRelease.release();
         }
      }

   public synchronized void start()
      {
      // Cancelling here also stops a fade-out that is running, so it cannot pause playback after
      // this start.
      if (fadeTimer != null)
         fadeTimer.cancel();
      if (fadeDuration > 0)
         {
         currentVolume = INT_VOLUME_MIN;
         }
      else
         {
         currentVolume = INT_VOLUME_MAX;
         }

      // The starting level is applied before playback begins, so a fade-in does not open with a
      // burst at full volume.
      updateVolume(0);
      if (!mediaPlayer.isPlaying())
         {
         mediaPlayer.start();
         }

      if (fadeDuration > 0)
         {
         // The timer runs as a daemon, and each tick takes the instance lock before changing the
         // level.
         final Timer timer = new Timer(true);
         fadeTimer = timer;
         TimerTask timerTask = new TimerTask()
         {
         @Override
         public void run()
            {
            synchronized (AlarmSoundPlayer.this)
               {
               updateVolume(1);
               // The fade ends when the level reaches 100 or the player has been released.
               if (mediaPlayer == null || currentVolume == INT_VOLUME_MAX)
                  {
                  timer.cancel();
                  timer.purge();
                  }
               }
            }
         };

         // The 100 steps are spread over the duration. For example, 30000 ms gives 300 ms per
         // step; a duration under 100 ms would divide to 0, so it is raised to 1 ms.
         int delay = fadeDuration / INT_VOLUME_MAX;
         if (delay == 0)
            {
            delay = 1;
            }
         timer.schedule(timerTask, delay, delay);
         }
      }

   /**
    * With a duration of 0 or less, the volume drops to the minimum at once and playback is not
    * paused.
    */
   public synchronized void pause(int fadeOutDuration)
      {
      if (fadeTimer != null)
         fadeTimer.cancel();
      if (fadeOutDuration > 0)
         {
         // A fade-out always starts from full volume, whatever the level was before.
         currentVolume = INT_VOLUME_MAX;
         }
      else
         {
         currentVolume = INT_VOLUME_MIN;
         }
      updateVolume(0);
      if (fadeOutDuration > 0)
         {
         final Timer timer = new Timer(true);
         fadeTimer = timer;
         TimerTask timerTask = new TimerTask()
         {
         @Override
         public void run()
            {
            synchronized (AlarmSoundPlayer.this)
               {
               updateVolume(-1);
               if (mediaPlayer == null || currentVolume == INT_VOLUME_MIN)
                  {
                  // Playback is paused only when the fade reaches the minimum, not when it starts.
                  if (mediaPlayer != null && mediaPlayer.isPlaying())
                     {
                     mediaPlayer.pause();
                     }
                  timer.cancel();
                  timer.purge();
                  }
               }
            }
         };

         int delay = fadeOutDuration / INT_VOLUME_MAX;
         if (delay == 0)
            {
            delay = 1;
            }
         timer.schedule(timerTask, delay, delay);
         }
      }

   /**
    * Example levels: 0 gives 1-log(100)/log(100)=0, 50 gives about 0.15, 90 gives 0.5 and 99 gives
    * 1.
    */
   private void updateVolume(int delta)
      {
      currentVolume += delta;

      if (currentVolume < INT_VOLUME_MIN)
         currentVolume = INT_VOLUME_MIN;
      else if (currentVolume > INT_VOLUME_MAX)
         currentVolume = INT_VOLUME_MAX;

      // logarithmic volume curve
      float fVolume = 1 - (float) Math.log(INT_VOLUME_MAX - currentVolume) / (float) Math.log(INT_VOLUME_MAX);

      // At level 100, log(0) is negative infinity, so the result is positive infinity and is
      // clamped to 1.
      if (fVolume < FLOAT_VOLUME_MIN)
         fVolume = FLOAT_VOLUME_MIN;
      else if (fVolume > FLOAT_VOLUME_MAX)
         fVolume = FLOAT_VOLUME_MAX;

      if (mediaPlayer != null)
         {
         mediaPlayer.setVolume(fVolume, fVolume);
         }
      }
   }
