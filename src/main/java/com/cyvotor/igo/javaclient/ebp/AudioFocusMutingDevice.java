/*
 * Requests audio focus on the configured navigation stream when muting and abandons it when
 * unmuting, and reports each outcome through Application.setMuted. Granted focus gives 0, a
 * refused request gives 2, and abandoning gives 1. The same object is also the focus listener, so
 * later changes arrive in onAudioFocusChange. That method logs the change and passes any loss on
 * to NNG.OnAudioFocusLoss. The gain hint starts as AUDIOFOCUS_GAIN_TRANSIENT and can only be
 * replaced by a positive value.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

public class AudioFocusMutingDevice implements IMutingDevice, AudioManager.OnAudioFocusChangeListener {
    private static String logname = "AudioFocusMutingDevice";
    /**
     * The duration hint passed to requestAudioFocus; setFocusGainMethod keeps it positive.
     */
    int mFocusGainMethod = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

    public AudioFocusMutingDevice() {
    }
    public AudioFocusMutingDevice(int focus_gain_method) {
        setFocusGainMethod(focus_gain_method);
    }

// -------------------------------------------------------------------------------
    @Override
    public void Mute() {
        int stream = Config.navigation_audio_stream;

        DebugLogger.D3("AudioFocusMutingDevice","Mute(" + stream + ")");

        // Passing this as the listener ties the request to this object. abandonAudioFocus(this) in
        // Unmute must use the same object to release it.
        int ok = Application.getAudioManager().requestAudioFocus(this, stream, mFocusGainMethod);

        DebugLogger.D4(logname, "Requested focus; stream='" + String.valueOf(stream) + "', success='" + (ok == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "yes" : "no") + "'");
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED is reported as 2.
        Application.setMuted(ok == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? 0 : 2);
    }

// -------------------------------------------------------------------------------
    @Override
    public void Unmute() {
        int stream = Config.navigation_audio_stream;

        DebugLogger.D3("AudioFocusMutingDevice", "Unmute(" + stream + ")");
        DebugLogger.D4(logname, "abandoning focus");

        Application.getAudioManager().abandonAudioFocus(this);
        // Reports 1 whatever abandonAudioFocus returns.
        Application.setMuted(1);
    }

// -------------------------------------------------------------------------------
    public int getFocusGainMethod() {
        return mFocusGainMethod;
    }

// -------------------------------------------------------------------------------
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLogger.D4(logname, "audio focus gained");
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLogger.D4(logname, "audio focus loss");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLogger.D4(logname, "transient audio focus loss");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLogger.D4(logname, "transient audio focus loss, can duck");
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                DebugLogger.D4(logname, "transient audio focus gained");
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                DebugLogger.D4(logname, "transient exclusive audio focus gained");
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                DebugLogger.D4(logname, "transient audio focus gained, may duck");
                break;

            default:
                DebugLogger.D4(logname, "unknown audio focus notify; type='" + String.valueOf(focusChange) + "'");
        }

        // Android's loss codes are negative (LOSS -1, LOSS_TRANSIENT -2, LOSS_TRANSIENT_CAN_DUCK
        // -3) and its gain codes are positive. So all three losses, and any unknown negative code,
        // reach onAudioFocusLoss.
        if (focusChange < 0) { // loss
            onAudioFocusLoss();
        }
    }

    private void onAudioFocusLoss() {
        NNG.OnAudioFocusLoss();
    }

// -------------------------------------------------------------------------------
    public void setFocusGainMethod(int focus_gain_method) {
        // A value of 0 or -1 is ignored and the previous method is kept.
        if(focus_gain_method > 0) {
            mFocusGainMethod = focus_gain_method;
        }
    }
}
