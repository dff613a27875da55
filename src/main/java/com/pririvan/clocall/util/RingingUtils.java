/*
 * Plays call audio through one lazily created singleton. startRinging loops the default ringtone
 * with repeating vibration, startRingBack plays a bundled tone that restarts after a pause, and
 * stopRinging ends both. One MediaPlayer, a Timer and an audio focus flag are shared between these
 * calls. The start, stop and vibrate methods and the replay task all lock the instance, so the
 * player is not swapped while another of them uses it.
 */
package com.pririvan.clocall.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.pririvan.clocall.App;

import java.util.Timer;
import java.util.TimerTask;

public class RingingUtils {


    private final AudioManager audioManager;

    private MediaPlayer player;

    /**
     * Created on the first replay and dropped on stop, since a cancelled Timer cannot schedule
     * again.
     */
    Timer timer;

    private final Vibrator vibrator;
    private static RingingUtils instance;
    /**
     * Tracks whether focus is held, so repeated starts request it once and stopRinging abandons it
     * only when it was granted.
     */
    private boolean audioFocusGranted;

    private RingingUtils() {
        Context context = App.Companion.getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized RingingUtils getInstance() {
        if (null != instance) {
            return instance;
        }
        instance = new RingingUtils();
        return instance;
    }

    private synchronized void replayRingBack(MediaPlayer mediaPlayer) {
        // A completion from a player that stopRinging already released is ignored.
        if (mediaPlayer != player) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        Logger.debug("startRingBack, OnCompletion");
        // Restarts after 3000 ms, and the task checks the player again under the lock because
        // stopRinging may run during the wait. A 2 s tone thus plays as 2 s of sound followed by 3
        // s of silence.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (RingingUtils.this) {
                    if (mediaPlayer == player) {
                        mediaPlayer.start();
                    }
                }
            }
        }, 3000);
    }

    private void requestAudioFocus() {
        if (!audioFocusGranted) {
            int audioFocus = audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusGranted = true;
            }
        }
    }


    public synchronized void startRinging() {
        try {
            Logger.debug("RingingUtils, startRinging ");
            // Starts at once, vibrates 1000 ms, pauses 1000 ms, then repeats from index 1, giving
            // an on/off cycle until stopRinging cancels the vibrator.
            long[] pattern = {0, 1000, 1000};
            vibrator.vibrate(pattern, 1);
            if (null == player) {
                player = new MediaPlayer();
            }
            requestAudioFocus();
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setDataSource(App.Companion.getContext(), Uri.parse(Settings.System.DEFAULT_RINGTONE_URI.toString()));
            player.prepare();
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            Logger.error("RingingUtils, startRinging E: " + e);
        }
    }

    public synchronized void startRingBack() {
        try {
            if (null == player) {
                player = new MediaPlayer();
            }
            requestAudioFocus();
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            // Builds an android.resource URI from the package name and a numeric resource id.
            String path = "android.resource://" + App.Companion.getContext().getPackageName() + "/2131689472";
            player.setDataSource(App.Companion.getContext(), Uri.parse(path));
            player.prepare();
            // No looping here: each completion goes through replayRingBack, which adds the pause
            // between tones.
            player.setOnCompletionListener(this::replayRingBack);
            player.start();
        } catch (Exception e) {
            Logger.error("startRingBack, startRinging E: " + e);
        }
    }

    public synchronized void stopRinging() {
        try {
            // The timer is cancelled first so a pending replay cannot start the player being
            // released.
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                // Nulling the field makes replayRingBack and its tasks skip the old player, and
                // the next start creates a fresh one.
                player = null;
            }
            if (null != vibrator) {
                vibrator.cancel();
            }
            if (audioFocusGranted) {
                audioManager.abandonAudioFocus(null);
                audioFocusGranted = false;
            }
        } catch (Exception e) {
            Logger.error("RingingUtils, stopRinging E: " + e);
        }
    }

    public synchronized void vibrate() {
        try {
            Logger.debug("RingingUtils, vibrator ");
            //only vibrate once
            vibrator.vibrate(100);
        } catch (Exception e) {
            Logger.error("RingingUtils, vibrator E: " + e);
        }
    }
}
