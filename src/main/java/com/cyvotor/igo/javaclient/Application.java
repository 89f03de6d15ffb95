package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application named in the manifest. It must set anApplication before anything touches
 * Config, whose static initialiser reads it, and it loads the navigation engine.
 */
public class Application extends android.app.Application
{
    private static final String logname = "Application";

    /**
     * File in Config.serverFolder that tells which build the data there belongs to.
     */
    private static final String sentinelName = "sentinel";

    public static Application anApplication = null;

    private static Activity mIgoActivity = null;

    /**
     * Last state reported by the muting device: 0 muted, 2 mute refused, 1 unmuted.
     */
    private static int mMuted = 1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        anApplication = this;
        System.loadLibrary(Config.libName);
        D3(logname, "engine library loaded: " + Config.libName);
    }

    public static Activity getIgoActivity()
    {
        return mIgoActivity;
    }

    static void setIgoActivity(Activity activity)
    {
        mIgoActivity = activity;
    }

    public static AudioManager getAudioManager()
    {
        return (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void setMuted(int muted)
    {
        mMuted = muted;
        D3(logname, "muted state: " + mMuted);
    }

    /**
     * True only when Config.serverFolder holds a sentinel file whose content equals the sentinel
     * bundled with this build, so the data there belongs to it.
     */
    public static boolean sentinelMatch(Resources res)
    {
        try {
            String installed = StreamUtility.readFile(Config.serverFolder + sentinelName);
            InputStream in = res.openRawResource(R.raw.sentinel);
            try {
                return installed.equals(StreamUtility.readStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            D4(logname, "sentinelMatch: " + e.getMessage());
            return false;
        }
    }

    public static void D1(String tag, String msg, Throwable tr)
    {
        DebugLogger.D1(tag, msg, tr);
    }

    public static void D2(String tag, String msg)
    {
        DebugLogger.D2(tag, msg);
    }

    public static void D2(String tag, String msg, Throwable tr)
    {
        DebugLogger.D2(tag, msg, tr);
    }

    public static void D3(String tag, String msg)
    {
        DebugLogger.D3(tag, msg);
    }

    public static void D4(String tag, String msg)
    {
        DebugLogger.D4(tag, msg);
    }

    public static void D5(String tag, String msg)
    {
        DebugLogger.D5(tag, msg);
    }
}
