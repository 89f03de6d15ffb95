package com.cyvotor.igo.javaclient.connectivity;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * What a test sees of the engine: the stand-in's "engine" log, and the channels it was handed.
 */
final class EngineSide
{
    static List<String> log()
    {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
            lines.add(item.msg);
        return lines;
    }

    static long count(String line)
    {
        return log().stream().filter(line::equals).count();
    }

    /** Waits, running the main looper, until the engine has logged line count times. */
    static void await(String line, long count) throws InterruptedException
    {
        for (int i = 0; i < 500 && count(line) < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("engine log: " + line + " x" + count + " in " + log(), count(line) >= count);
    }

    /** The channel whose writing thread is running: it runs until close(). */
    static AoaBtChannel channel() throws Exception
    {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AoaBtChannel.WritingThread && thread.isAlive()) {
                Field outer = thread.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                return (AoaBtChannel) outer.get(thread);
            }
        }
        return null;
    }

    static boolean threadsEnded(AoaBtChannel channel) throws InterruptedException
    {
        channel.mReadingThread.join(5000);
        channel.mWritingThread.join(5000);
        return !channel.mReadingThread.isAlive() && !channel.mWritingThread.isAlive();
    }
}
