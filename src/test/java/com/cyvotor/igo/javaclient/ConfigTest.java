/*
 * Robolectric tests of configuration loading. Each test first starts IgoActivity, so Application
 * has set anApplication and the resources are ready. The test then writes sys.txt and the sentinel
 * into Config.serverFolder, as the installer would, and reloads Config. The tests check the typed
 * getters, the cached fields, the content folder search, the path helpers, the ini reader,
 * byte-order-mark detection and the log level. The static helpers are shared with DeviceConfigTest
 * and BtTest, and removeServerFiles deletes both files after each test so they do not leak into
 * the next.
 */
package com.cyvotor.igo.javaclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cyvotor.igo.javaclient.connectivity.Logger;
import com.cyvotor.igo.javaclient.utils.EncodingDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Configuration jobs, from the app's start; the test plays the installer that writes the
 * server folder's sys.txt and sentinel.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
    /**
     * A fresh temporary folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start()
    {
        // Building the activity runs Application.onCreate first, so anApplication exists before
        // any Config call in the test.
        Robolectric.buildActivity(IgoActivity.class).setup();
    }

    @After
    public void removeServerFiles()
    {
        deleteServerFiles();
    }

    /** Removes what the test wrote in the server folder in the installer's place. */
    public static void deleteServerFiles()
    {
        // delete returns false for an absent file and the result is ignored, so calling this when
        // nothing was written does no harm.
        new File(Config.serverFolder, "sys.txt").delete();
        new File(Config.serverFolder, "sentinel").delete();
    }

    public static void writeSentinel(String text) throws IOException
    {
        // Files.write creates or truncates the file and stores the text as UTF-8 bytes.
        Files.write(new File(Config.serverFolder, "sentinel").toPath(), text.getBytes(UTF_8));
    }

    /** Writes the server folder's sys.txt and the sentinel of this build, then reloads. */
    public static void reloadWith(String sysTxt) throws IOException
    {
        // The content comes from the bundled raw sentinel, the same resource
        // Application.sentinelMatch compares with, so a following reload accepts the server
        // sys.txt.
        InputStream in = Application.anApplication.getResources().openRawResource(R.raw.sentinel);
        writeSentinel(new String(in.readAllBytes(), UTF_8));
        in.close();
        Files.write(new File(Config.serverFolder, "sys.txt").toPath(), sysTxt.getBytes(UTF_8));
        Config.reload(Config.RELOAD_AT_REINIT);
    }

    /**
     * For each message under Config.logcat_tag that contains the marker, keeps the text after its
     * first occurrence; with the marker "bad line:", the message "x bad line: foo" gives " foo".
     */
    static List<String> logLines(String contains)
    {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.logcat_tag))
            if (item.msg.contains(contains))
                lines.add(item.msg.substring(item.msg.indexOf(contains) + contains.length()));
        return lines;
    }

    @Test
    public void serverSysTxtIsReadOnlyWhenTheSentinelMatches() throws IOException
    {
        // No sentinel is written yet, so this sys.txt must be ignored; a sentinel with other text
        // must be ignored as well.
        Files.write(new File(Config.serverFolder, "sys.txt").toPath(), "[test]\nvalue=1\n".getBytes(UTF_8));
        Config.reload(Config.RELOAD_AT_REINIT);
        assertNull(Config.getString("test", "value", null));
        writeSentinel("another build");
        Config.reload(Config.RELOAD_AT_REINIT);
        assertNull(Config.getString("test", "value", null));

        // Only with the build's own sentinel does value=1 arrive: getInt gives 1, not the default
        // 0.
        reloadWith("[test]\nvalue=1\n");
        assertEquals(1, Config.getInt("test", "value", 0));
        // a changed file is picked up; the device ini (layer 1090) wins over it (layer 10)
        reloadWith("[test]\nvalue=2\n[android]\nfullscreen=0\n");
        assertEquals(2, Config.getInt("test", "value", 0));
        // The fullscreen=0 written here is outweighed by the device ini, so fullscreen stays true.
        assertTrue(Config.fullscreen);
        // a missing file ends the loads but keeps what was loaded
        new File(Config.serverFolder, "sys.txt").delete();
        // With sys.txt gone, value keeps the 2 from the previous load instead of falling back to
        // the default.
        Config.reload(Config.RELOAD_AT_REINIT);
        assertEquals(2, Config.getInt("test", "value", 0));
    }

    @Test
    public void gettersGiveTheDefaultForWhatDoesNotParse() throws IOException
    {
        // " 12 " is trimmed to 12; 5000000000 is past the int range, so getInt gives the default 7
        // while getLong parses it; "On" and "FALSE" match without regard to case; "maybe" is
        // neither true nor false, so getBool and getInt give their defaults.
        reloadWith("[types]\nnumber= 12 \nbig=5000000000\nreal=47.5\nyes=On\nno=FALSE\nword=maybe\n");
        assertEquals(12, Config.getInt("types", "number", 0));
        assertEquals(7, Config.getInt("types", "big", 7));
        assertEquals(5000000000L, Config.getLong("types", "big", 0));
        assertEquals(47.5, Config.getDouble("types", "real", 0), 0);
        assertEquals(-1, Config.getInt("types", "word", -1));
        assertTrue(Config.getBool("types", "yes", false));
        assertFalse(Config.getBool("types", "no", true));
        assertTrue(Config.getBool("types", "word", true));
        assertEquals("d", Config.getString("types", "absent", "d"));
    }

    @Test
    public void updateCacheDerivesTheCachedSettings() throws IOException
    {
        // The folder is two levels deep, so the mkdirs setting must create the parents too.
        File made = new File(tmp.getRoot(), "made/here");
        reloadWith("[android]\ncanvas_matrix_hack=Invert-NegOffset\nmouse_matrix_hack=NONE\n"
                + "show_background_notification=2\nlogcat_pid=1\n"
                + "[gps]\nlocation_nmea=0\naccuracy_workaround=1\n[folders]\nmkdirs=" + made + "\n");
        assertEquals(Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET, Config.canvas_matrix_hack);
        assertEquals(Config.MOUSE_MATRIX_HACK_NONE, Config.mouse_matrix_hack);
        assertTrue(Config.start_service_foreground);
        // logcat_pid=1 gives the prefix " (<pid>): "; the second load, with 0, gives ": ".
        assertEquals(" (" + android.os.Process.myPid() + "): ", Config.logcat_pid);
        // location_nmea is set to 0, yet it reads true while accuracy_workaround=1, and false once
        // accuracy_workaround=0.
        assertTrue(Config.location_nmea);
        assertTrue(made.isDirectory());

        // only the listed names change the matrix hacks
        reloadWith("[android]\ncanvas_matrix_hack=2\nmouse_matrix_hack=identity\n"
                + "show_background_notification=1\nlogcat_pid=0\n"
                + "[gps]\nlocation_nmea=0\naccuracy_workaround=0\n");
        // The values "2" and "identity" are not among the accepted names, so both hacks keep their
        // earlier values.
        assertEquals(Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET, Config.canvas_matrix_hack);
        assertEquals(Config.MOUSE_MATRIX_HACK_NONE, Config.mouse_matrix_hack);
        assertFalse(Config.start_service_foreground);
        assertEquals(": ", Config.logcat_pid);
        assertFalse(Config.location_nmea);
    }

    @Test
    public void contentFolderIsFoundOnTheLinkedRootList() throws IOException
    {
        File root = tmp.newFolder("root");
        new File(root, "content-a").mkdir();
        // Both paths start at a placeholder that cannot exist, so the assertions show that a
        // reload replaced them.
        Config.sdcardRoot = Config.sdcardDir = "/nonexistent/";
        // The root list is separated by spaces: the first root is missing, and the second holds
        // content-a.
        reloadWith("[folders]\ndata_folder_name=content-a\nlinked_root_list=/nonexistent " + root + "\n");
        Config.reload(Config.RELOAD_AT_REINIT);
        // Both results end in "/": the root that holds the folder, then the folder itself under
        // it.
        assertEquals(root + "/", Config.sdcardRoot);
        assertEquals(root + "/content-a/", Config.sdcardDir);
    }

    @Test
    public void contentFolderIsFoundOnAMountedFileSystem() throws IOException
    {
        String mount = null;
        // /proc/mounts fields are device, mount point and type; this picks the first writable
        // tmpfs mount point outside /sys.
        for (String line : new String(Files.readAllBytes(new File("/proc/mounts").toPath())).split("\n")) {
            String[] words = line.split("\\s+");
            if (mount == null && words.length > 2 && words[2].equals("tmpfs") && !words[1].startsWith("/sys")
                    && new File(words[1]).canWrite())
                mount = words[1];
        }
        // nanoTime gives a name that cannot clash with folders left by earlier runs on the shared
        // mount.
        File content = new File(mount, "content-" + System.nanoTime());
        assertTrue(content.mkdir());
        try {
            Config.sdcardRoot = Config.sdcardDir = "/nonexistent/";
            reloadWith("[folders]\ndata_folder_name=" + content.getName() + "\n");
            Config.reload(Config.RELOAD_AT_REINIT);
            assertEquals(content + "/", Config.sdcardDir);
            assertEquals(mount + "/", Config.sdcardRoot);
        } finally {
            // Removed in finally, so the folder on the real mount goes away even when an assertion
            // fails.
            content.delete();
        }
    }

    @Test
    public void noContentFolderLeavesThePathsNull() throws IOException
    {
        // No listed root holds the folder, so both paths must end as null rather than keep the
        // placeholder.
        Config.sdcardRoot = Config.sdcardDir = "/nonexistent/";
        reloadWith("[folders]\ndata_folder_name=missing-" + System.nanoTime() + "\nlinked_root_list=" + tmp.getRoot() + "\n");
        Config.reload(Config.RELOAD_AT_REINIT);
        assertNull(Config.sdcardRoot);
        assertNull(Config.sdcardDir);
    }

    @Test
    public void pathsLibEglAndDefaultLocation() throws IOException
    {
        // A relative path gets serverStartDir in front; an absolute one comes back unchanged.
        assertEquals(Config.serverStartDir + "a/b", Config.translatePath("a/b"));
        assertEquals("/a/b", Config.translatePath("/a/b"));
        // this host has no /system/lib/egl/egl.cfg
        assertEquals("/system/lib/egl/libGLES_android.so", Config.find_libEGL());

        // With every location source off and no default coordinates, no default location is used;
        // adding coordinates turns it on, and enabling GPS turns it off again.
        reloadWith("[gps]\nlocation_gps=0\nlocation_net=0\nlocation_nmea=0\naccuracy_workaround=0\n");
        assertFalse(Config.useDefaultLocation());
        reloadWith("[gps]\nlocation_gps=0\nlocation_net=0\nlocation_nmea=0\naccuracy_workaround=0\n"
                + "default_latitude=47.5\ndefault_longitude=19.04\n");
        assertTrue(Config.useDefaultLocation());
        reloadWith("[gps]\nlocation_gps=1\n");
        assertFalse(Config.useDefaultLocation());
    }

    @Test
    public void iniReaderRules() throws IOException
    {
        // Clearing the log first means logLines counts only what this reload reports.
        ShadowLog.clear();
        // The lines check these rules. A blank line is skipped and a ";" line is a comment. A key
        // before any section goes to section "". Section and key names are trimmed and lowercased.
        // Surrounding quotes are stripped. A value is split at its first "=" and keeps a ";"
        // inside it. A line without "=" and the unbalanced q="x"y" each log one bad line.
        reloadWith("\n; comment=1\nearly=0\n[ Mixed Case ]\n  Key Name = \"quoted value\"\nplain=a=b ; c\n"
                + "bad \"line\n[mixed case]\nq=\"x\"y\"\n");
        assertEquals("0", Config.getString("", "early", null));
        assertNull(Config.getString("", "; comment", null));
        assertEquals("quoted value", Config.getString("mixed case", "key name", null));
        assertEquals("a=b ; c", Config.getString("mixed case", "plain", null));
        assertNull(Config.getString("mixed case", "q", null));
        assertEquals(2, logLines("bad line:").size());
    }

    @Test
    public void encodingIsDetectedFromTheByteOrderMark() throws IOException
    {
        // Each text is "k=1": plain, after a UTF-8 mark, after a UTF-16LE mark with little-endian
        // characters, and after a UTF-16BE mark.
        byte[][] texts = {
                {'k', '=', '1'},
                {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'k', '=', '1'},
                {(byte) 0xFF, (byte) 0xFE, 'k', 0, '=', 0, '1', 0},
                {(byte) 0xFE, (byte) 0xFF, 0, 'k', 0, '=', 0, '1'},
        };
        String[] charsets = {"UTF-8", "UTF-8", "UTF-16LE", "UTF-16BE"};
        for (int i = 0; i < texts.length; i++) {
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(texts[i]));
            String charset = EncodingDetector.detect(in);
            assertEquals(charsets[i], charset);
            // The remaining bytes decode to "k=1", which shows the mark was skipped before
            // reading.
            assertEquals("k=1", new String(in.readAllBytes(), charset));
        }
    }

    @Test
    public void loggingHonoursTheLevel() throws IOException
    {
        // finally restores level 3 and the tag "cyvotor", so later tests log as usual even if this
        // one fails.
        try {
            // Level 2 lets only errors and warnings through, under the tag "navi".
            reloadWith("[android]\nlogcat_level=2\nlogcat_tag=navi\n");
            // Cleared after the reload, so the reload's own messages are not counted.
            ShadowLog.clear();
            Application.D2("T", "warning");
            Application.D3("T", "info");
            DebugLogger.D1("T", "error", null);
            DebugLogger.D4("T", "debug");
            // The connectivity Logger is held to the same level and tag as DebugLogger.
            Logger.logW("C", "connectivity warning");
            Logger.logI("C", "connectivity info");
            List<String> written = new ArrayList<String>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("navi"))
                written.add(item.type + " " + item.msg);
            // Each message is the caller's tag, then Config.logcat_pid, then the text, in the
            // order logged.
            assertEquals(List.of(Log.WARN + " T" + Config.logcat_pid + "warning",
                    Log.ERROR + " T" + Config.logcat_pid + "error",
                    Log.WARN + " C" + Config.logcat_pid + "connectivity warning"), written);
        } finally {
            reloadWith("[android]\nlogcat_level=3\nlogcat_tag=cyvotor\n");
        }
    }
}
