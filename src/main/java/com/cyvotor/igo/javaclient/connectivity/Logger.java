/*
 * Sends each log call to two places: DebugLogger and the native log, at a matching level. logE
 * uses D1 and level 1, logW D2 and 2, logI D3 and 3, logD D4 and 4, and logV D5 and 5.
 */
package com.cyvotor.igo.javaclient.connectivity;

import com.cyvotor.igo.javaclient.DebugLogger;

// Logger routines for connectivity components, which route log calls
// to DebugLogger and to the native log
public class Logger {

    /**
     * Takes the same numeric level that each wrapper passes to its DebugLogger method.
     */
    private static native void logNative(String text, int logLevel);

    public static void logD(String tag, String text) {
        DebugLogger.D4(tag, text);
        logNative(text, 4);
    }

    public static void logE(String tag, String text) {
        DebugLogger.D1(tag, text, null);
        logNative(text, 1);
    }

    public static void logI(String tag, String text) {
        DebugLogger.D3(tag, text);
        logNative(text, 3);
    }

    public static void logV(String tag, String text) {
        DebugLogger.D5(tag, text);
        logNative(text, 5);
    }

    public static void logW(String tag, String text) {
        DebugLogger.D2(tag, text);
        logNative(text, 2);
    }
}
