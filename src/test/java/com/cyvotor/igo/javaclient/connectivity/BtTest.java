/*
 * Robolectric tests of the Bluetooth client and server connectors and the channel they create.
 * Each test sets up the shadow adapter and device and starts AoaBtChannelCreator as client or
 * server. It reads the connector threads and the server socket from private fields by reflection
 * and polls their thread states. It then acts as the remote device through shadow sockets while
 * EngineSide records what the engine is told. start() builds IgoActivity so
 * Application.anApplication can send broadcasts, and stop() deinits the creator and deletes the
 * server files after each test.
 */
package com.cyvotor.igo.javaclient.connectivity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.ConfigTest;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.program.ProgramPhases;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The Bluetooth client and server links and their channel. The test plays the engine and the
 * remote device, through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BtTest
{
    /**
     * The service the paired device must offer. The first test adds a random UUID next to it, so
     * the client must pick this one out.
     */
    private static final ParcelUuid SERVICE = new ParcelUuid(UUID.fromString("e8acc88c-5242-11e3-9542-00215a59290a"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private AoaBtChannelCreator creator;

    @Before
    public void start()
    {
        Robolectric.buildActivity(IgoActivity.class).setup();
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("head unit");
    }

    /**
     * Runs even after a failed assertion, so connector threads and server files do not carry over
     * into the next test.
     */
    @After
    public void stop()
    {
        ((AoaBtChannelCreator) AoaBtChannelCreator.getInstance(0, false, false, false)).deinit();
        ConfigTest.deleteServerFiles();
    }

    /**
     * Turns the adapter on and makes the device the only bonded one, offering exactly the given
     * UUIDs; with no arguments it offers none.
     */
    private void pair(ParcelUuid... uuids)
    {
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setUuids(uuids);
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }

    /**
     * Reads a private field by name from the owner's runtime class; the unchecked cast lets the
     * caller's variable choose the type, and a wrong type fails at that assignment.
     */
    private static <T> T field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        T value = (T) field.get(owner);
        return value;
    }

    private static void awaitState(Thread thread, Thread.State state) throws InterruptedException
    {
        // Polls at most 250 times, every 20 ms, about five seconds, then asserts, so a timeout
        // fails with both states shown.
        for (int i = 0; i < 250 && thread.getState() != state; i++)
            Thread.sleep(20);
        assertEquals(state, thread.getState());
    }

    /** Waits until the server listens on a server socket other than previous. */
    private static BluetoothServerSocket awaitListening(BtConnectorServer server, BluetoothServerSocket previous) throws Exception
    {
        // Idles the main looper on each pass so broadcasts reach the server, and returns only a
        // socket other than previous, which shows the server is listening again after an accept.
        for (int i = 0; i < 250; i++) {
            BluetoothServerSocket socket = field(server, "mServerSocket");
            if (socket != null && socket != previous)
                return socket;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("not listening");
    }

    @Test
    public void clientConnectsToThePairedDeviceOfferingTheService() throws Exception
    {
        pair(new ParcelUuid(UUID.randomUUID()), SERVICE);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE.getUuid());
        // blockConnect holds the client inside connect, where it shows as WAITING until
        // unblockConnect.
        shadowOf(socket).blockConnect();
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, true, false);
        BtConnectorClient client = field(creator, "mBtConnectorClient");
        awaitState(client, Thread.State.WAITING);
        // unpaired once connected, so the client's next search ends it
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        shadowOf(socket).unblockConnect();
        EngineSide.await("channel created", 1);
        client.join(5000);
        assertFalse(client.isAlive());

        // the engine closes first: the remote side's closing is not reported
        AoaBtChannel channel = EngineSide.channel();
        channel.closeInitiated();
        shadowOf(socket).getInputStreamFeeder().close();
        channel.close();
        // threadsEnded checks that the channel's threads have stopped after close.
        assertTrue(EngineSide.threadsEnded(channel));
        assertEquals(0, EngineSide.count("channel closed"));
        creator.deinit();
    }

    @Test
    public void clientAsksTheDevicesAgainAndCancelEndsTheSearch() throws Exception
    {
        pair();
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, true, false);
        BtConnectorClient client = field(creator, "mBtConnectorClient");
        awaitState(client, Thread.State.WAITING);
        // The device now offers the service but is no longer bonded, so the service reaches the
        // client only through the ACTION_UUID broadcast that follows.
        shadowOf(device).setUuids(new ParcelUuid[] {SERVICE});
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        Application.anApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {SERVICE}));
        EngineSide.await("channel created", 1);
        client.join(5000);
        assertFalse(client.isAlive());
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE.getUuid());
        // The remote input ends before the engine closes the channel, so close does not wait on a
        // read.
        shadowOf(socket).getInputStreamFeeder().close();
        EngineSide.channel().close();
        creator.deinit();

        // a failed query, whose answer has no services, then cancel() ends the waiting client
        pair();
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, true, false);
        client = field(creator, "mBtConnectorClient");
        awaitState(client, Thread.State.WAITING);
        // A broadcast without EXTRA_UUID is the failed answer; the client then waits with a
        // timeout, and deinit must still end it.
        Application.anApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        awaitState(client, Thread.State.TIMED_WAITING);
        creator.deinit();
        client.join(5000);
        assertFalse(client.isAlive());
    }

    @Test
    public void clientEndsWithoutPairedDeviceOrWhenConnectFails() throws Exception
    {
        // Bluetooth is on but nothing is bonded, so the client thread ends by itself.
        shadowOf(adapter).setEnabled(true);
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, true, false);
        BtConnectorClient client = field(creator, "mBtConnectorClient");
        client.join(5000);
        assertFalse(client.isAlive());
        creator.deinit();

        pair(SERVICE);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE.getUuid());
        // The socket is closed before the client uses it, so its connect fails; across both cases
        // no channel is created.
        socket.close();
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, true, false);
        client = field(creator, "mBtConnectorClient");
        client.join(5000);
        assertFalse(client.isAlive());
        creator.deinit();
        assertEquals(0, EngineSide.count("channel created"));
    }

    @Test
    public void serverHandsOnAConnectionOnlyWhileRunning() throws Exception
    {
        // The server starts while the program is not yet RUNNING, with Bluetooth off, and waits
        // with a timeout.
        ProgramPhases.getInstance().setPhase(ProgramPhases.Phase.STARTING);
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, false, true);
        BtConnectorServer server = field(creator, "mBtConnectorServer");
        awaitState(server, Thread.State.TIMED_WAITING);
        // Bluetooth on and paired wakes it
        pair();
        Application.anApplication.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BluetoothServerSocket listening = awaitListening(server, null);

        // A connection during STARTING is not handed on: the server listens again on a new socket
        // and no channel is created.
        shadowOf(listening).deviceConnected(device);
        BluetoothServerSocket relistening = awaitListening(server, listening);
        assertNotSame(listening, relistening);
        assertEquals(0, EngineSide.count("channel created"));

        ProgramPhases.getInstance().setPhase(ProgramPhases.Phase.RUNNING);
        BluetoothSocket accepted = shadowOf(relistening).deviceConnected(device);
        EngineSide.await("channel created", 1);

        // the remote side closes: the engine is told once
        AoaBtChannel channel = EngineSide.channel();
        // End of the remote input reports "channel closed" once; the engine's own close afterwards
        // adds no second report.
        shadowOf(accepted).getInputStreamFeeder().close();
        EngineSide.await("channel closed", 1);
        channel.close();
        assertTrue(EngineSide.threadsEnded(channel));
        assertEquals(1, EngineSide.count("channel closed"));

        // Bluetooth turned off closes the server socket
        assertNotNull(field(server, "mServerSocket"));
        Application.anApplication.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(server, "mServerSocket"));
        creator.deinit();
        server.join(5000);
        assertFalse(server.isAlive());
    }

    @Test
    public void channelDataTravelsBothWaysInChunks() throws Exception
    {
        File dumps = tmp.newFolder("dumps");
        // Small transfer limits and a delay, with both directions dumped to files in a temporary
        // folder.
        ConfigTest.reloadWith("[navfusion_bt_debug]\nmax_transfer_size=100\ndelay=10\n"
                + "[debug]\naccessory_dump_bt=1\naccessory_dump_dir_bt=" + dumps + "\n");
        pair();
        creator = (AoaBtChannelCreator) AoaBtChannelCreator.getInstance(1, false, false, true);
        BtConnectorServer server = field(creator, "mBtConnectorServer");
        BluetoothSocket accepted = shadowOf(awaitListening(server, null)).deviceConnected(device);
        EngineSide.await("channel created", 1);
        AoaBtChannel channel = EngineSide.channel();
        ShadowBluetoothSocket remote = shadowOf(accepted);

        remote.getInputStreamFeeder().write("hi".getBytes(UTF_8));
        // 68 and 69 are the hex bytes of "hi".
        EngineSide.await("received 2 bytes: 68 69", 1);

        byte[] data = new byte[600];
        Arrays.fill(data, (byte) 7);
        // A 600-byte write is taken only up to 512; the remaining 88 are accepted after the engine
        // is told it can write again.
        assertEquals(512, channel.write(data, data.length, false));
        byte[] sent = new byte[600];
        DataInputStream sink = new DataInputStream(remote.getOutputStreamSink());
        // readFully blocks until exactly 512 bytes have arrived at the remote side.
        sink.readFully(sent, 0, 512);
        EngineSide.await("can write", 1);
        assertEquals(88, channel.write(data, 88, false));
        sink.readFully(sent, 512, 88);
        assertArrayEquals(data, sent);

        remote.getInputStreamFeeder().close();
        EngineSide.await("channel closed", 1);
        channel.close();
        creator.deinit();
        // After deinit, sent.0000 holds all 600 bytes and recv.0000 the 2 bytes received.
        assertArrayEquals(data, Files.readAllBytes(new File(dumps, "sent.0000").toPath()));
        assertArrayEquals("hi".getBytes(UTF_8), Files.readAllBytes(new File(dumps, "recv.0000").toPath()));
    }
}
