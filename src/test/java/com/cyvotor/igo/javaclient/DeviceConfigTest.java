/*
 * Checks the order in which device ini files are tried, read from the log messages that announce
 * each try. The test sets the Build device to Car1 and the model to Model1 before the activity
 * starts, then changes the aliases, the model fallback and [device] type across reloads.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * The choice of the device ini, in a process of its own, since [device] type stays set once a
 * sys.txt has given it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest
{
    @After
    public void removeServerFiles()
    {
        ConfigTest.deleteServerFiles();
    }

    private static List<String> triedInis() throws IOException
    {
        ShadowLog.clear();
        // The log is cleared first, so only this reload's tries are returned, in the order they
        // were made.
        Config.reload(Config.RELOAD_AT_INIT);
        return ConfigTest.logLines("trying to use device config by ");
    }

    @Test
    public void deviceIniIsChosenInOrder() throws IOException
    {
        ShadowBuild.setDevice("Car1");
        ShadowBuild.setModel("Model1");
        Robolectric.buildActivity(IgoActivity.class).setup();
        assertFalse(Config.fourway_orientable_device);

        // An empty alias for car1 leaves Car1.ini followed by default_android.ini.
        ConfigTest.reloadWith("[aliases]\ncar1=\n");
        assertEquals(List.of("Car1.ini", "default_android.ini"), triedInis());

        ConfigTest.reloadWith("[device]\ndevtype_fallback_to_model=1\n[aliases]\ncar1=nosuch\nmodel1=default_android\n");
        // car1 aliased to nosuch adds nosuch.ini; with the model fallback, Model1.ini and its
        // alias default_android follow.
        assertEquals(List.of("Car1.ini", "nosuch.ini", "Model1.ini", "default_android.ini"), triedInis());
        assertTrue(Config.fullscreen);

        // [device] type comes first; type moz turns four-way orientation on
        ConfigTest.reloadWith("[device]\ntype=moz\n");
        // moz takes the device name's place in the first and third tries, while the earlier alias
        // nosuch still shows in the list.
        assertEquals(List.of("moz.ini", "nosuch.ini", "moz.ini", "default_android.ini"), triedInis());
        assertTrue(Config.fourway_orientable_device);
    }
}
