/*
 * Speaks alarm texts through TextToSpeech inside a started service. voice starts the service with
 * a text and an engine name; onStartCommand queues the text and creates the engine on first use;
 * onInit drains the queue. stop ends the service, and onDestroy clears the queue and shuts the
 * engine down.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.UserLog;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Texts are queued and spoken only from onInit, after the speech engine has started. A text that
 * arrives once the engine is ready goes through onInit again.
 */
public class AlarmVoiceService extends Service implements TextToSpeech.OnInitListener
   {
   public final static String VOICE_TEXT = "voice_text";
   public final static String VOICE_ENGINE = "voice_engine";
   private TextToSpeech textToSpeech;
   /**
    * Set in onDestroy, and checked before queuing, before speaking and between queued texts.
    */
   volatile boolean destroying;
   /**
    * Set when the engine reports that it started.
    */
   volatile boolean engineReady;
   /**
    * Texts wait here until the engine has started, then onInit removes them in arrival order.
    */
   final Queue<String> voiceTexts= new ConcurrentLinkedQueue<>();

   @Override
   public void onCreate()
      {
      super.onCreate();
      }

   @Override
   public void onDestroy()
      {
      destroying = true;
      voiceTexts.clear();
      // The field is cleared before shutdown, and pending texts are dropped by the clear above.
      TextToSpeech localTTS = textToSpeech;
      textToSpeech = null;
      if (localTTS != null)
         {
         localTTS.stop();
         localTTS.shutdown();
         }
      super.onDestroy();
      }

   public static void voice(Context context, String voiceText, String voiceEngine)
      {
      context.startService(new Intent(context, AlarmVoiceService.class).
         putExtra(VOICE_TEXT, voiceText).
         putExtra(VOICE_ENGINE, voiceEngine));
      }

   public static void stop(Context context)
      {
      context.stopService(new Intent(context, AlarmVoiceService.class));
      }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
      {
      // A sticky restart after the process was killed brings no intent, and so no text.
      if (!destroying && intent != null)
         {
         String voiceText = intent.getStringExtra(VOICE_TEXT);
         if (!TextUtils.isEmpty(voiceText))
            {
            voiceTexts.add(voiceText);

            if (textToSpeech == null)
               {
               // The engine name only applies when the engine is first created; later texts reuse
               // that engine.
               String voiceEngine = Misc.adjustString(intent.getStringExtra(VOICE_ENGINE));
               textToSpeech = new TextToSpeech(getApplicationContext(), this, voiceEngine);
               }
            else if (engineReady)
               {
               onInit(TextToSpeech.SUCCESS);
               }
            }
         }
      return super.onStartCommand(intent, flags, startId);
      }

   @Override
   public IBinder onBind(Intent intent)
      {
      return null;
      }

   @Override
   public void onInit(int status)
      {
      if (status == TextToSpeech.SUCCESS)
         {
         engineReady = true;
         if (!destroying)
            {
            // If the default locale's language is missing or unsupported, the queued texts are not
            // spoken and stay in the queue.
            int result = textToSpeech.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED)
               {
               if (UserLog.isEnabled())
                  UserLog.log(getClass(), "Language is not available.");
               }
            else
               {
               while (voiceTexts.isEmpty() == false)
                  {
                  String voiceText = voiceTexts.poll();
                  if (destroying)
                     {
                     break;
                     }
                  // QUEUE_ADD places each text after the speech already playing, so texts are
                  // heard in the order they arrived.
                  textToSpeech.speak(voiceText, TextToSpeech.QUEUE_ADD, null);
                  }
               }
            }
         }
      else
         {
         if (UserLog.isEnabled())
            UserLog.log(getClass(), "Could not initialize TextToSpeech.");
         }
      }
   }
