package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvotor.program.ProgramPhases;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start as Android runs it: the Application from the manifest, then the launcher
 * activity. Run alone, it prints the app's log to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startsTheProgram()
    {
        ShadowLog.stream = System.out;
        IgoActivity activity = Robolectric.buildActivity(IgoActivity.class).setup().get();

        assertSame(activity, Application.getIgoActivity());
        assertEquals(ProgramPhases.Phase.RUNNING, ProgramPhases.getInstance().getPhase());
        // bundled sys.txt (layer 10) and device ini (layer 1090)
        assertEquals("cyvotor", Config.getString("android", "logcat_tag", null));
        assertTrue(Config.fullscreen);
        // create_sdcard_dir
        assertTrue(new File(Config.sdcardDir).isDirectory());
        // a call into the engine: the library is loaded
        assertFalse(NNG.GetBlockDeviceMajMin("/").valid);
    }
}
