/*
 * Drives the btclassic_spp plugin through its call interface, with discovery, socket traffic and
 * permission results all faked through Robolectric shadows and broadcasts. Each test clears
 * calls.messages before a call, so awaitSettled and await only see what that call produced. Scan
 * and connect must run in that order, because connect looks the address up among the devices found
 * during a scan. The bond remover is driven directly as a suspend function. Connection attempts
 * are checked through the lines recorded by managerLog.
 */
package com.evtenix.astrobox.plugin.btclassic_spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import app.ble.BondRemoverKt;
import app.tauri.plugin.PluginManager;

import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest extends BluetoothTestBase {
    /**
     * Sends the same ACTION_FOUND broadcast that real discovery sends, with the device as its
     * extra, so the plugin's receiver handles it as a discovered device.
     */
    private void found(BluetoothDevice found) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
    }

    /**
     * Starts a scan, reports the named device twice and an unnamed one once, then ends discovery.
     * The scan only settles on ACTION_DISCOVERY_FINISHED, and awaitSettled returns that settled
     * answer.
     */
    private String scan() throws InterruptedException {
        calls.messages.clear();
        calls.call("btclassic_spp", "scan", "{}");
        // The name is set after the scan starts but before the first report, so the plugin reads
        // it when the device is found.
        shadowOf(device).setName("Watch");
        found(device);
        found(device);
        found(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return awaitSettled();
    }

    private String connect(String fallbackChannels, boolean removeBond) throws InterruptedException {
        calls.messages.clear();
        // fallbackChannels is spliced in as raw JSON, so callers pass array text such as
        // "[0,31,4]" and not a quoted string.
        calls.call("btclassic_spp", "connect", "{\"addr\":\"" + ADDRESS + "\",\"remove_bond\":" + removeBond
                + ",\"fallback_channels\":" + fallbackChannels + "}");
        return awaitSettled();
    }

    @Test
    public void scanFindsEachDeviceOnce() throws Exception {
        // Each address appears once, in the order first seen, and a device without a name is
        // listed with an empty string rather than being dropped.
        assertEquals("{\"resolve\":{\"devices\":[{\"name\":\"Watch\",\"address\":\"00:11:22:33:44:55\"},"
                + "{\"name\":\"\",\"address\":\"66:77:88:99:AA:BB\"}]}}", scan());
    }

    @Test
    public void aConnectMovesBytesBothWaysAndADisconnectSendsNoDrop() throws Exception {
        scan();
        assertEquals("{\"resolve\":{\"ret\":true}}", connect("[]", false));
        BluetoothSocket socket = manager.getSocket();

        // The send resolves with null at once. The bytes then go to the socket's output sink,
        // where "aGk=" decodes to the two bytes checked below.
        assertEquals("{\"resolve\":null}", calls.call("btclassic_spp", "send", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"aGk=\"}"));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[2];
        assertEquals(2, sent.read(received));
        assertArrayEquals("hi".getBytes(), received);

        // Bytes fed into the socket's input come back to the page as a data event on the data
        // channel, carrying the same bytes Base64-encoded.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{1, 2, 3});
        String data = Base64.getEncoder().encodeToString(new byte[]{1, 2, 3});
        await(m -> m.contains("\"kind\":\"data\"") && m.contains(data) && m.contains("\"channel\":\"data\""));

        calls.call("btclassic_spp", "disconnect", "{\"addr\":\"" + ADDRESS + "\"}");
        // The sleep gives the read loop time to see the socket close, and idling the main looper
        // delivers anything it posted. Only then does the check prove that a requested disconnect
        // is never reported as an error.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.messages.toString().contains("\"kind\":\"error\""));
        // After the disconnect the address has no open link, so a send rejects with SEND_ERROR
        // instead of resolving.
        assertTrue(calls.call("btclassic_spp", "send", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"aGk=\"}").contains("SEND_ERROR"));
    }

    @Test
    public void aWriteErrorAndTheReadLoopEndingReachTheChannel() throws Exception {
        scan();
        connect("[]", false);
        BluetoothSocket socket = manager.getSocket();
        // With the sink closed the next write fails. The failure reaches the channel as an error
        // event carrying the stream's "Pipe closed" message.
        shadowOf(socket).getOutputStreamSink().close();
        calls.call("btclassic_spp", "send", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"aGk=\"}");
        await(m -> m.contains("\"kind\":\"error\"") && m.contains("Pipe closed"));

        // Closing the input feeder ends the stream the read loop reads from, and that end is
        // reported as a lost link.
        shadowOf(socket).getInputStreamFeeder().close();
        await(m -> m.contains("Bluetooth link lost"));
    }

    @Test
    public void fallbackChannelsAreTriedInOrder() throws Exception {
        scan();
        // Without BLUETOOTH_CONNECT the service record socket cannot be made; channels 0 and 31 do not exist.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Channel 4 succeeds after the two invalid ones fail, so connect still resolves true.
        assertEquals("{\"resolve\":{\"ret\":true}}", connect("[0,31,4]", false));
        List<String> log = managerLog();
        // Log lines are counted from the service attempt. Offset 1 is its failure, 2 and 3 are
        // channel 0, 4 and 5 are channel 31, and 6 and 7 are channel 4, which proves the list is
        // tried in the given order.
        int service = log.indexOf("Kotlin: connecting to " + ADDRESS + " through the serial port service");
        assertEquals("Kotlin: connecting to " + ADDRESS + " through RFCOMM channel 0", log.get(service + 2));
        assertEquals("Kotlin: RFCOMM channel 0 failed: Invalid RFCOMM channel: 0", log.get(service + 3));
        assertEquals("Kotlin: connecting to " + ADDRESS + " through RFCOMM channel 31", log.get(service + 4));
        assertEquals("Kotlin: connecting to " + ADDRESS + " through RFCOMM channel 4", log.get(service + 6));
        assertEquals("Kotlin: connected through RFCOMM channel 4", log.get(service + 7));

        // When every fallback fails, the rejection carries CONNECT_ERROR and the message of the
        // last failed channel.
        assertTrue(connect("[0]", false).contains("\"code\":\"CONNECT_ERROR\",\"message\":\"Invalid RFCOMM channel: 0\""));
    }

    private boolean removeBond() throws InterruptedException {
        // runBlocking runs the suspend function bondRemover on the test thread and returns its
        // Boolean result.
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> BondRemoverKt.bondRemover(manager, device, continuation));
    }

    @Test
    public void bondRemoverOutcomes() throws Exception {
        // Traced outcomes: an unbonded device gives true, a bonded one gives false, a bonded one
        // whose shadow reports a created bond gives true and ends in BOND_NONE, and a bonded one
        // that throws security exceptions gives false and logs a reflection failure last.
        assertTrue(removeBond());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertFalse(removeBond());
        shadowOf(device).setCreatedBond(true);
        assertTrue(removeBond());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(removeBond());
        assertTrue(managerLog().get(managerLog().size() - 1).startsWith("Kotlin: Reflection failed for removeBond"));
    }

    @Test
    public void aScanWaitsForThePermissionsAndRejectsWhenTheyAreDenied() throws Exception {
        // With both permissions denied, the scan asks for them before doing anything else.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        calls.messages.clear();
        calls.call("btclassic_spp", "scan", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // The shadow app grants the permissions first, and only then does the activity receive the
        // result codes 0 (granted), so the scan proceeds to a discovery that finds nothing.
        grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("{\"resolve\":{\"devices\":[]}}", awaitSettled());

        shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        calls.messages.clear();
        calls.call("btclassic_spp", "scan", "{}");
        request = shadowOf(activity).getLastRequestedPermission();
        // Result codes of -1 (denied) make the pending scan reject with PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertTrue(awaitSettled().contains("PERMISSION_DENIED"));

        // With the launcher unregistered the request itself cannot be made, and the scan rejects
        // with PERMISSION_REQUEST_ERROR instead.
        PluginManager.INSTANCE.requestPermissionsLauncher.unregister();
        calls.messages.clear();
        calls.call("btclassic_spp", "scan", "{}");
        assertTrue(awaitSettled().contains("PERMISSION_REQUEST_ERROR"));
    }

    @Test
    public void bluetoothOffOrAnUnknownDeviceRejects() throws Exception {
        // Without a prior scan the address is unknown, so connect rejects with "Device not found".
        // With the adapter disabled, connect rejects and scan is answered straight from the call.
        assertTrue(connect("[]", false).contains("Device not found: " + ADDRESS));
        shadowOf(adapter).setEnabled(false);
        assertTrue(connect("[]", false).contains("Bluetooth is disabled"));
        assertTrue(calls.call("btclassic_spp", "scan", "{}").contains("Bluetooth is disabled"));
    }
}
