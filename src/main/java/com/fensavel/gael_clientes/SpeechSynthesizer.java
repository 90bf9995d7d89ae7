/*
 * Speaks Spanish text through Android's TextToSpeech and queues anything given before the engine
 * is ready. The constructor starts the engine. onInit picks the first available Spanish locale,
 * marks the object ready, sends the local broadcast act.tts.iniciado and speaks the queued text.
 * speak plays text on the notification stream, replacing anything already playing. On its first
 * failed call, speak keeps the text and restarts the engine once. ready, pendingText and
 * retryCount hold the state shared between these paths.
 */
package com.fensavel.gael_clientes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class SpeechSynthesizer implements TextToSpeech.OnInitListener
{
    public SpeechSynthesizer(Context context)
    {
        // The engine later calls onInit on this object; until that succeeds, speak only queues
        // text.
        tts = new TextToSpeech(context, this);
        this.context = context;
    }

    private boolean isLocaleAvailable(Locale locale)
    {
        boolean result;

        try
        {
            switch (tts.isLanguageAvailable(locale))
            {
                case TextToSpeech.LANG_AVAILABLE:
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
        }
        catch(Exception ignored)
        {
            result = false;
        }

        return result;
    }

    private TextToSpeech tts;

    /**
     * Texts queued while not ready, one per line. onInit speaks them all as a single utterance.
     */
    private String pendingText = "";
    private boolean ready = false;
    /**
     * Counts consecutive failed speak calls; a successful call resets it to zero.
     */
    private int retryCount = 0;
    private Context context;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean speakWithUtteranceId(String text, HashMap<String, String> params)
    {
        // Every call uses the same utterance id, built from this object's hash code.
        String utteranceId = "" + this.hashCode();
        Bundle bundle = new Bundle();
        // Converts the stream choice from the legacy string map into a Bundle int, parsing back
        // the string form of STREAM_NOTIFICATION.
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(params.get(TextToSpeech.Engine.KEY_PARAM_STREAM)));

        // QUEUE_FLUSH drops whatever the engine still has queued or playing before this text.
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId) == TextToSpeech.SUCCESS;
    }

    @SuppressWarnings("deprecation")
    private boolean speakLegacy(String text, HashMap<String, String> params)
    {
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.SUCCESS;
    }

    public void shutdown()
    {
        tts.stop();
        tts.shutdown();
    }

    public boolean speak(String text)
    {
        boolean result;

        if (ready)
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                result = speakWithUtteranceId(text, params);
            }
            else
            {
                result = speakLegacy(text, params);
            }

            if (!result)
            {
                // On the first failure the text is kept and the engine restarted
                if (retryCount == 0)
                {
                    pendingText += text + "\n";
                    shutdown();
                    ready = false;
                    tts = new TextToSpeech(context, this);
                }

                // This is true only for the first failure in a row, which reports success because
                // its text was saved for the restarted engine. Later failures before a success
                // return false and their text is dropped, with no further restart.
                result = retryCount++ <= 0;
            }
            else
            {
                retryCount = 0;
            }
        }
        else
        {
            // Before onInit succeeds, text is only appended to the queue, and the call reports
            // true although nothing has been spoken.
            pendingText += text + "\n";
            result = true;
        }

        return result;
    }

    @Override
    public void onInit(int code)
    {
        if (code == TextToSpeech.SUCCESS)
        {
            if (tts == null)
                return;

            Locale locale;

            // Tries Spanish for the US, Argentina and Mexico, then plain Spanish, in that order.
            // The first locale the engine accepts is used.
            if (isLocaleAvailable(new Locale("ES", "US")))
            {
                locale = new Locale("ES", "US");
            }
            else if (isLocaleAvailable(new Locale("ES", "AR")))
            {
                locale = new Locale("ES", "AR");
            }
            else if (isLocaleAvailable(new Locale("ES", "MX")))
            {
                locale = new Locale("ES", "MX");
            }
            else if (isLocaleAvailable(new Locale("ES")))
            {
                locale = new Locale("ES");
            }
            else
            {
                // Falls back to the three-letter code spa. If the engine reports missing voice
                // data, initialization stops before ready is set, so queued text stays pending.
                locale = new Locale("spa");

                if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA)
                {
                    // Sin datos de voz: se avisa con un broadcast local
                    Intent intent = new Intent("act.tts.datos.faltantes");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    return;
                }
            }

            int result;

            result = tts.isLanguageAvailable(locale);

            // LANG_AVAILABLE is 0 and the failure codes are negative, so any negative result
            // switches to the device's default locale.
            if (result < TextToSpeech.LANG_AVAILABLE)
            {
                tts.setLanguage(Locale.getDefault());
            }
            else
            {
                try
                {
                    tts.setLanguage(locale);
                }
                catch (Exception ex)
                {
                    try
                    {
                        tts.setLanguage(Locale.getDefault());
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }

            // Set before replaying so that the speak call below plays the text instead of queuing
            // it again.
            ready = true;

            Intent bci = new Intent("act.tts.iniciado");
            LocalBroadcastManager.getInstance(context).sendBroadcast(bci);

            // speak a pending text, if any.
            if (pendingText.length() > 0)
            {
                String pending = pendingText;

                // Cleared before speak, so a failure inside that call can queue the text again
                // without duplicating it.
                pendingText = "";

                speak(pending);
            }
        }
        else
        {
            // A failed init leaves ready false, so later calls keep adding to pendingText.
            ready = false;
        }
    }
}
