package com.sellerex.alarm.utilities;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import com.sellerex.alarm.model.Alarm;

import java.io.IOException;

/**
 * All state is static, so there is one player, vibration and volume state per process. The
 * handlers bind to the looper of the thread that loads this class.
 */
public class CustomMediaPlayer {
    private static MediaPlayer mp;
    private static CustomMediaPlayer instance;
    private static AudioManager am;
    private static int originalVolume;
    private static int alarmVolume;
    private static Vibrator v;
    private static Handler volumeHandler = new Handler();
    private static Handler timerHandler = new Handler();
    private static OnCompletionListener callback;

    public static synchronized CustomMediaPlayer getInstance() {
        if (instance == null) instance = new CustomMediaPlayer();
        return instance;
    }

    /**
     * Loop the in app tone.
     *
     * @param context to play the tone in.
     * @param alarm to check for vibrate and volume.
     * @param listener calls the listener when complete - either the 5 minutes or stop function called.
     */
    public void play(Context context, final Alarm alarm, OnCompletionListener listener) {
        // Reset the sound.
        reset();

        // Remember the listener.
        callback = listener;

        // Timer count down for automatic stop.
        timerHandler.postDelayed(timerRunnable, 5 * 60 * 1000);

        // Vibrate.
        if (alarm.useVibrate) {
            v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern: start at once, vibrate 2000 ms, pause 2500 ms. Repeat index 0 loops it
            // until cancelled.
            v.vibrate(new long[]{0, 2000, 2500}, 0);
        }

        // Only play a tone when a volume is set.
        if (alarm.volume != 0) {
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Saved so reset can restore the music stream volume.
            originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Add extra volume increase handler.
            alarmVolume = alarm.volume;
            if (alarm.useFade) {
                // The runnable runs on a later looper turn, after the volume is set to 0 below. It
                // then raises one step every two seconds up to alarm.volume.
                volumeHandler.postDelayed(volumeRunnable, 0);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, alarm.volume, 0);
            }

            // Start the resource file.
            startMediaPlayer(context, alarm);
        }
    }

    private void startMediaPlayer(final Context context, final Alarm alarm) {
        // Play tune.
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Looping is done by starting a fresh player on each completion; the finished
                // one is released.
                mp.release();
                startMediaPlayer(context, alarm);
            }
        });
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        // Try playing the chosen tune; this may get the ringtone or notification tone.
        try {
            // Set the data source.
            switch (alarm.toneIndex) {
                case 0: // SD card.
                    Uri toneUri = alarm.getToneSDUri();
                    if (toneUri == null || toneUri.toString().length() == 0) {
                        // An empty URI ends the alarm at once. The listener is called before reset
                        // clears it.
                        callback.onComplete();
                        reset();
                        return;
                    }
                    mp.setDataSource(context, toneUri);
                    break;
                case 1: // Notification.
                    toneUri = alarm.getToneNotifUri();
                    if (toneUri == null || toneUri.toString().length() == 0) {
                        callback.onComplete();
                        reset();
                        return;
                    }
                    mp.setDataSource(context, toneUri);
                    break;
                default: // Resource file.
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(alarm.getResId());
                    // With no descriptor the player is left unprepared and silent.
                    if (afd == null) return;
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
            }
            // Prepare the sound.
            mp.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stop();
        } catch (SecurityException e) {
            e.printStackTrace();
            stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stop();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    // Increase the in app alarm volume.
    private Runnable volumeRunnable = new Runnable() {
        public void run() {
            // Check every two seconds; raiseVolume removes this once the target is reached.
            volumeHandler.postDelayed(this, 2000);

            raiseVolume();
        }
    };

    // Stop the tone after five minutes.
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            // Five-minute limit set in play. Stops the tone and notifies the listener.
            CustomMediaPlayer.this.stop();
        }
    };

    /**
     * Raises the volume by one.
     */
    private void raiseVolume() {
        // One ADJUST_RAISE step per tick. The repeating runnable is removed once the target volume
        // is reached.
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < alarmVolume) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        } else if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.removeCallbacks(volumeRunnable);
        }
    }

    /**
     * Stop the tone; call the callback and reset.
     */
    public void stop() {
        // The listener is called before reset nulls it, so it fires at most once per play.
        if (callback != null) callback.onComplete();
        reset();
    }

    /**
     * Reset alarm tone.
     */
    public void reset() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }

        if (am != null) {
            // Restores the volume saved in play. am is null when the alarm volume was 0, so
            // nothing is restored then.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            am = null;
        }

        if (v != null) {
            v.cancel();
            v = null;
        }

        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.removeCallbacks(volumeRunnable);
        }

        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }

        callback = null;
    }

    /**
     * Called on stop, on the five-minute timeout, or when the chosen URI is empty or can't be
     * played.
     */
    public interface OnCompletionListener {
        void onComplete();
    }
}
