package com.cyvotor.igo.javaclient;

import android.util.Log;

/**
 * The one logger of the Java side. Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose; a
 * level above Config.logcat_level is not written. Lines go to logcat under Config.logcat_tag as
 * the caller's tag, Config.logcat_pid and the message.
 */
public class DebugLogger
{
    private static String text(String tag, String msg)
    {
        return tag + Config.logcat_pid + msg;
    }

    public static void D1(String tag, String msg, Throwable tr)
    {
        if (Config.logcat_level >= 1)
            Log.e(Config.logcat_tag, text(tag, msg), tr);
    }

    public static void D2(String tag, String msg)
    {
        if (Config.logcat_level >= 2)
            Log.w(Config.logcat_tag, text(tag, msg));
    }

    public static void D2(String tag, String msg, Throwable tr)
    {
        if (Config.logcat_level >= 2)
            Log.w(Config.logcat_tag, text(tag, msg), tr);
    }

    public static void D3(String tag, String msg)
    {
        if (Config.logcat_level >= 3)
            Log.i(Config.logcat_tag, text(tag, msg));
    }

    public static void D4(String tag, String msg)
    {
        if (Config.logcat_level >= 4)
            Log.d(Config.logcat_tag, text(tag, msg));
    }

    public static void D5(String tag, String msg)
    {
        if (Config.logcat_level >= 5)
            Log.v(Config.logcat_tag, text(tag, msg));
    }
}
