/*
 * Checks the audio-focus muting device against Robolectric's shadow AudioManager. Mute requests
 * focus and Unmute abandons it, with the device itself registered as the focus listener. The muted
 * state is read back from the last "muted state: " debug line, and focus losses from lines under
 * the engine tag, so assertions see only what the code logged.
 */
package com.cyvotor.igo.javaclient.ebp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.IgoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Audio-focus muting as the engine uses it: it creates the device, then calls Mute and Unmute.
 */
@RunWith(RobolectricTestRunner.class)
public class MutingTest
{
    private ShadowAudioManager audio;

    @Before
    public void start()
    {
        Robolectric.buildActivity(IgoActivity.class).setup();
        audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    private static String mutedState()
    {
        // Keeps the text after the last marker, since the state changes during a test; 13 is the
        // length of "muted state: ", and null is returned when nothing was logged.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.logcat_tag))
            if (item.msg.contains("muted state: "))
                last = item.msg.substring(item.msg.indexOf("muted state: ") + 13);
        return last;
    }

    private static long focusLosses()
    {
        return ShadowLog.getLogsForTag("engine").stream().filter(item -> item.msg.equals("audio focus lost")).count();
    }

    @Test
    public void muteTakesTheAudioFocusAndUnmuteGivesItBack()
    {
        IMutingDevice device = new AudioFocusMutingDevice();
        device.Mute();
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertSame(device, request.listener);
        // Default construction asks for transient focus on the navigation stream; a granted
        // request logs state "0".
        assertEquals(Config.navigation_audio_stream, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
        assertEquals("0", mutedState());

        device.Unmute();
        assertSame(device, audio.getLastAbandonedAudioFocusListener());
        // After abandoning focus, Unmute logs state "1".
        assertEquals("1", mutedState());
    }

    @Test
    public void refusedFocusAndGainMethods()
    {
        // With the request refused, the logged state is "2"; the explicit gain argument becomes
        // the duration hint.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        new AudioFocusMutingDevice(AudioManager.AUDIOFOCUS_GAIN).Mute();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals("2", mutedState());

        // A gain argument of 0 falls back to AUDIOFOCUS_GAIN_TRANSIENT, the same as the default
        // constructor.
        new AudioFocusMutingDevice(0).Mute();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void everyFocusLossReachesTheEngine()
    {
        new AudioFocusMutingDevice().Mute();
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // The two gain codes are not reported; the two loss codes and -9, which matches no
        // AudioManager focus constant, each log one "audio focus lost" line, giving 3.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        assertEquals(0, focusLosses());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(-9);
        assertEquals(3, focusLosses());
    }
}
