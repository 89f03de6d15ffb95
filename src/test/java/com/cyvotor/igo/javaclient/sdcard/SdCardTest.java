/*
 * Runs the SD-card finder against the host's real /proc/mounts and /sys, so expected values are
 * computed from the same files at test time. Mount.getMounts parses the mount table, and
 * SDCard.getCids lists block devices. Mount.getSDList combines both into one list sorted by score.
 * Mount.guessIsSD is then checked on hand-built mount entries.
 */
package com.cyvotor.igo.javaclient.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.javaclient.IgoActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SD-card finder on this machine's real /proc/mounts and /sys, which show no SD card.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest
{
    @Before
    public void start()
    {
        Robolectric.buildActivity(IgoActivity.class).setup();
    }

    private static String read(String path) throws IOException
    {
        // Trims so the newline ending a /sys file does not spoil the comparison; bytes are decoded
        // with the default charset.
        return new String(Files.readAllBytes(new File(path).toPath())).trim();
    }

    @Test
    public void noSdCardGivesNoCid() throws IOException
    {
        // Both argument values give an empty list on a host with no SD card.
        assertTrue(Mount.getCIDs(true).isEmpty());
        assertTrue(Mount.getCIDs(false).isEmpty());
    }

    @Test
    public void mountsAndBlockDevicesAreReadAndMerged() throws IOException
    {
        Kartonok mounts = Mount.getMounts();
        // One entry per line of /proc/mounts.
        assertEquals(read("/proc/mounts").split("\n").length, mounts.size());
        boolean blockDevice = false;
        for (Karton mount : mounts) {
            // the engine's numbers, where the device is a block device, as this JVM stats it
            String expected = "n/a:n/a";
            Path dev = Paths.get(mount.get("mount_dev"));
            // 0170000 masks the file-type bits of the mode and 0060000 is the POSIX block-device
            // type; any other device keeps "n/a:n/a".
            if (Files.exists(dev) && ((int) Files.getAttribute(dev, "unix:mode") & 0170000) == 0060000) {
                long rdev = (long) Files.getAttribute(dev, "unix:rdev");
                // Splits a Linux device number: the major is bits 8-19, and the minor joins the
                // low 8 bits with bits 20-31; e.g. rdev 0x10301 gives 259:1.
                expected = ((rdev >> 8) & 0xfff) + ":" + ((rdev & 0xff) | ((rdev >> 12) & 0xfff00));
                blockDevice = true;
            }
            assertEquals(expected, mount.get("mount_major") + ":" + mount.get("mount_minor"));
        }

        Kartonok blocks = SDCard.getCids();
        String[] names = new File("/sys/block").list();
        // getCids returns one entry per name in /sys/block plus one per name in /sys/dev/block.
        assertEquals(names.length + new File("/sys/dev/block").list().length, blocks.size());
        for (Karton block : blocks) {
            // Only entries from /sys/block are checked against their dev file, which holds
            // "major:minor".
            if (Arrays.asList(names).contains(block.get("blockdir")))
                assertEquals(read("/sys/block/" + block.get("blockdir") + "/dev"),
                        block.get("cid_major") + ":" + block.get("cid_minor"));
        }

        Kartonok sds = Mount.getSDList();
        // The combined list keeps every entry from both sources, each marked with is_sd and
        // ordered by sdscore compared as strings, largest first.
        assertEquals(mounts.size() + blocks.size(), sds.size());
        for (int i = 0; i < sds.size(); i++) {
            assertNotNull(sds.get(i).get("is_sd"));
            if (i > 0)
                assertTrue(sds.get(i - 1).get("sdscore").compareTo(sds.get(i).get("sdscore")) >= 0);
        }
        // a mounted block device is joined with its /sys entry
        boolean merged = false;
        // A merged entry carries mount_dir, a real major number and blockdir; one is expected
        // exactly when some mount is a block device.
        for (Karton sd : sds)
            merged |= sd.containsKey("mount_dir") && !sd.get("mount_major").equals("n/a") && sd.containsKey("blockdir");
        assertEquals(blockDevice, merged);
    }

    private static Karton mount(String dir, String dev, String fstype)
    {
        Karton k = new Karton();
        k.put("mount_dir", dir);
        k.put("mount_dev", dev);
        k.put("mount_fstype", fstype);
        return k;
    }

    @Test
    public void guessIsSdScoresNameDeviceAndFileSystem()
    {
        Karton card = mount("/mnt/sdcard", "/dev/block/vold/179:1", "vfat");
        assertTrue(Mount.guessIsSD(card));
        // A vfat card under /mnt/sdcard on a vold device scores 2 and counts as SD.
        assertEquals("2", card.get("mount_sdscore"));

        Karton internal = mount("/storage/internal", "/dev/block/mmcblk0p5", "ext4");
        assertFalse(Mount.guessIsSD(internal));
        // An internal ext4 partition and a tmpfs mounted at the card's path both score -9.
        assertEquals("-9", internal.get("mount_sdscore"));

        Karton pseudo = mount("/mnt/sdcard", "tmpfs", "tmpfs");
        assertFalse(Mount.guessIsSD(pseudo));
        assertEquals("-9", pseudo.get("mount_sdscore"));

        Karton data = mount("/data", "/dev/block/dm-0", "ext4");
        // /data on a dm device is not SD either.
        assertFalse(Mount.guessIsSD(data));
    }
}
