/*
 * Plays a 150 ms proportional beep at full volume on the notification stream, through one
 * ToneGenerator that the whole process shares.
 */
package org.apache.cordova.geolocation;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the short beep that LocationUpdateService gives for each location in debug mode.
 */
public class AudioProvider {
    private static final int BEEP_DURATION_MS = 150;

    private static AudioProvider instance;

    private final ToneGenerator toneGenerator =
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    /**
     * Synchronized so that concurrent first calls still create only one instance, and so only one
     * ToneGenerator.
     */
    public static synchronized AudioProvider getInstance() {
        if (instance == null) {
            instance = new AudioProvider();
        }
        return instance;
    }

    public void playBeep() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
    }
}
