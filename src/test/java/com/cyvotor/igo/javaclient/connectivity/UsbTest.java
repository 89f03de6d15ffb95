/*
 * Drives the USB accessory link end to end under Robolectric. A shadow UsbManager reports the
 * accessory, and a named pipe made with mkfifo serves as the accessory's file, so the reading
 * thread blocks until the test writes into it. Permission answers arrive as broadcasts. Each test
 * starts the activity through startWith, answers or skips permission, then waits on the engine log
 * via EngineSide. It ends by closing the channel and deinitialising the creator, in that order.
 * Assertions count log lines under two tags: the engine tag for what reached the engine, and
 * Config.logcat_tag for the connector's own debug lines.
 */
package com.cyvotor.igo.javaclient.connectivity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ConfigTest;
import com.cyvotor.igo.javaclient.IgoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The USB accessory link and its channel. The test plays the engine (getInstance, write, close,
 * deinit) and the head unit: an "NNG" accessory whose file is a FIFO, so that reads block.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final UsbAccessory accessory = new UsbAccessory("NNG", "head unit", "car", "1.0", "uri", "serial");
    private File fifo;
    private ActivityController<IgoActivity> activity;
    private AoaBtChannelCreator creator;

    @Before
    public void attachAccessory() throws Exception
    {
        // The pipe lives under Robolectric's temp directory; mkfifo must exist on the host and
        // exit with 0, or every test fails here in setup.
        fifo = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        attach(accessory);
    }

    /** Plugs in the given accessory, or unplugs it with null. */
    private static void attach(UsbAccessory accessory)
    {
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .setAttachedUsbAccessory(accessory);
    }

    @After
    public void removeServerFiles()
    {
        // Runs after every test so server files written during one test do not carry into the
        // next.
        ConfigTest.deleteServerFiles();
    }

    private void startWith(Intent intent)
    {
        // setup() runs the activity's lifecycle before the creator exists; the creator is fetched
        // afterwards, and pause/resume runs the resume path again with it present.
        activity = Robolectric.buildActivity(IgoActivity.class, intent).setup();
        Config.logcat_level = 4;
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, true, false, false);
        activity.pause().resume();
    }

    private void answerPermission(boolean granted)
    {
        // The action string must match the one the connector's receiver listens for; idling the
        // main looper delivers the broadcast before the caller asserts anything.
        Application.anApplication.sendBroadcast(new Intent("com.cyvotor.igo.javaclient.connectivity.USBPERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long debugLines(String text)
    {
        // Matches on the end of each message, so any prefix in front of the text is ignored;
        // counts accumulate over the whole test.
        return ShadowLog.getLogsForTag(Config.logcat_tag).stream().filter(item -> item.msg.endsWith(text)).count();
    }

    /** close() as the engine calls it; the accessory answers the unblock request with '0'. */
    private static void closeAndCheck(AoaBtChannel channel) throws Exception
    {
        // Counted before close so the later equality shows that closing started no new connection.
        long starts = debugLines("startConnection");
        channel.close();
        assertTrue(EngineSide.threadsEnded(channel));
        assertTrue(EngineSide.log().contains("unblock request"));
        assertEquals(starts, debugLines("startConnection"));
        // After close, the USB file descriptor held by AoaConnector must no longer be valid.
        assertFalse(AoaConnector.getUsbFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void grantedPermissionOpensTheAccessoryAndDataReachesTheEngine() throws Exception
    {
        startWith(new Intent(Intent.ACTION_MAIN));
        answerPermission(true);
        // EngineSide waits up to about 10 seconds (500 rounds of 20 ms) for the new channel before
        // finding it by its live writing thread.
        EngineSide.await("channel created", 1);
        AoaBtChannel channel = EngineSide.channel();

        try (FileOutputStream device = new FileOutputStream(fifo)) {
            device.write("hello".getBytes(UTF_8));
        }
        // Writing to the pipe completes the blocked read; "hello" is 5 bytes, logged in hex as 68
        // 65 6c 6c 6f.
        EngineSide.await("received 5 bytes: 68 65 6c 6c 6f", 1);

        closeAndCheck(channel);
        creator.deinit();
        // No detach happened, so no disconnect is reported; getInstance after deinit must build a
        // new creator rather than hand back the old one.
        assertFalse(creator.aoaDisconnectedSincePreviousExit());
        AoaBtChannelCreator next = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(2, false, false, false);
        assertNotSame(creator, next);
        next.deinit();
    }

    @Test
    public void writesAreChunkedSplitAndDumped() throws Exception
    {
        File dumps = tmp.newFolder("dumps");
        // Dumps 0000 and 0001 already exist, so the new dumps are expected at the next free
        // numbers: sent.0002 and recv.0001.
        new File(dumps, "sent.0000").createNewFile();
        new File(dumps, "sent.0001").createNewFile();
        new File(dumps, "recv.0000").createNewFile();
        // max_transfer_size=100 is expected to split the reads so that no single received chunk
        // reaches 512 bytes; accessory_dump_usb turns on the dump files checked at the end.
        ConfigTest.reloadWith("[navfusion_usb_debug]\nmax_transfer_size=100\ndelay=100\n"
                + "[debug]\naccessory_dump_usb=1\naccessory_dump_dir_usb=" + dumps + "\n");
        startWith(new Intent(Intent.ACTION_MAIN));
        answerPermission(true);
        EngineSide.await("channel created", 1);
        AoaBtChannel channel = EngineSide.channel();

        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        // The 600-byte write is accepted only up to 512 bytes, and a second write gets 0 until the
        // engine logs "can write"; the remaining 88 bytes (600 - 512) then go through whole.
        assertEquals(512, channel.write(data, data.length, false));
        assertEquals(0, channel.write(data, data.length, false));
        EngineSide.await("can write", 1);
        byte[] rest = java.util.Arrays.copyOfRange(data, 512, 600);
        assertEquals(88, channel.write(rest, rest.length, false));

        // the FIFO hands what was written back to the reading side, split by max_transfer_size
        int received = 0;
        int largest = 0;
        // Polls up to 100 times at 50 ms, recounting from the full log each pass because the log
        // only grows; the byte count is the second word, e.g. 5 in "received 5 bytes: ...".
        for (int i = 0; i < 100 && received < 600; i++) {
            Thread.sleep(50);
            received = 0;
            for (String line : EngineSide.log()) {
                if (line.startsWith("received ")) {
                    int n = Integer.parseInt(line.split(" ")[1]);
                    largest = Math.max(largest, n);
                    received += n;
                }
            }
        }
        assertEquals(600, received);
        // No chunk as large as the first 512-byte write arrived in one piece, which shows the
        // transfer was split.
        assertTrue(largest < 512);

        closeAndCheck(channel);
        creator.deinit();
        // The sent dump holds all 600 bytes in order although they went out in two writes; the
        // received dump is compared on its first 600 bytes only.
        assertArrayEquals(data, Files.readAllBytes(new File(dumps, "sent.0002").toPath()));
        byte[] recv = Files.readAllBytes(new File(dumps, "recv.0001").toPath());
        assertArrayEquals(data, java.util.Arrays.copyOf(recv, 600));
    }

    @Test
    public void permissionAfterUnplugOrDeniedConnectsNothing() throws Exception
    {
        startWith(new Intent(Intent.ACTION_MAIN));
        // Exactly one request is logged at start; unplugging before the grant arrives must keep
        // the connector from adding the accessory.
        assertEquals(1, debugLines("permission requested"));
        attach(null);
        answerPermission(true);
        assertEquals(0, debugLines("Accessory added"));

        // a denied permission is not asked again
        attach(accessory);
        answerPermission(false);
        // After a denial, the resume logs "no mChanceForUsbPermission" instead of asking again, so
        // the request count stays at 1.
        activity.pause().resume();
        assertEquals(1, debugLines("permission requested"));
        assertEquals(1, debugLines("no mChanceForUsbPermission"));
        creator.deinit();
        // Neither the unplugged grant nor the denial created a channel.
        assertEquals(0, EngineSide.count("channel created"));
    }

    @Test
    public void startedByTheAccessoryItConnectsWithoutAsking() throws Exception
    {
        // Started by the attach intent carrying the accessory, the activity connects without any
        // permission request.
        startWith(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        EngineSide.await("channel created", 1);
        assertEquals(0, debugLines("permission requested"));
        closeAndCheck(EngineSide.channel());
        creator.deinit();
    }

    @Test
    public void detachTellsTheEngineOnceAndTheNextResumeConnectsAgain() throws Exception
    {
        startWith(new Intent(Intent.ACTION_MAIN));
        answerPermission(true);
        EngineSide.await("channel created", 1);
        AoaBtChannel channel = EngineSide.channel();

        // Two detach broadcasts give one "channel closed", so a repeated detach reaches the engine
        // once.
        Application.anApplication.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        Application.anApplication.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EngineSide.count("channel closed"));
        assertTrue(creator.aoaDisconnectedSincePreviousExit());

        // the engine closes the channel; the accessory is gone, so the test ends the read
        Thread device = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                Thread.sleep(200);
                out.write('0');
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        channel.close();
        device.join();
        assertTrue(EngineSide.threadsEnded(channel));

        // Resuming after a detach asks for permission again; granting it opens a second channel,
        // so the count to wait for is 2.
        activity.pause().resume();
        answerPermission(true);
        EngineSide.await("channel created", 2);
        closeAndCheck(EngineSide.channel());
        creator.deinit();
    }
}
