/*
 * Drives BleManager's BLE commands through the btclassic_spp plugin on Robolectric shadows. Each
 * test clears the collected messages, sends a command, plays the device's side through shadow or
 * GATT callbacks, and then waits for the call to settle or for a channel event. Together the tests
 * cover scan merging and failure, connect with one retry, MTU handling, notification subscribe,
 * writes with busy retry and a length limit, and reporting of disconnects.
 */
package com.evtenix.astrobox.plugin.btclassic_spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import app.ble.BleManager;

import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleTest extends BluetoothTestBase {
    /**
     * UUIDs are random for each instance. JUnit 4 makes a new instance per test, so descriptors
     * that connectBle adds do not pile up across tests.
     */
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    private ScanCallback scanCallback() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, idling the main looper on each pass so a scan
        // started there can register, and returns the first registered callback.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                return callback;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no BLE scan started");
    }

    private String scanBle(String name) throws InterruptedException {
        // Cleared first so that awaitSettled sees only this call's answer.
        calls.messages.clear();
        calls.call("btclassic_spp", "scanBle", "{}");
        ScanCallback callback = scanCallback();
        shadowOf(device).setName(name);
        // The same device is reported twice, at RSSI -40 and then -42; the single entry the first
        // test expects shows that duplicates are merged.
        callback.onScanResult(1, new ScanResult(device, null, -40, 0L));
        callback.onScanResult(1, new ScanResult(device, null, -42, 1L));
        // Advances the looper clock by the scan window so that work delayed up to SCAN_MILLIS runs
        // and the scan can settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleManager.SCAN_MILLIS));
        return awaitSettled();
    }

    private BluetoothGatt awaitGatt(int count) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            // Waits until the count-th GATT exists and is also the manager's current one; count 2
            // is the GATT opened by a retry.
            if (gatts.size() >= count && manager.gatt == gatts.get(count - 1)) {
                return gatts.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no GATT connect");
    }

    /** Connects to the shadow device as it would answer: connected, its MTU, its services. */
    private BluetoothGatt connectBle() throws InterruptedException {
        scanBle("Watch");
        calls.messages.clear();
        calls.call("btclassic_spp", "connectBle", "{\"addr\":\"" + ADDRESS + "\"}");
        BluetoothGatt gatt = awaitGatt(1);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The client config descriptor gives subscribeBle somewhere to write the enable value that
        // the notification test checks.
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // The service and the notification permission are set before the connection change, so
        // they are in place once the manager is connected.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The connect call settles only after the simulated connection, answering with ret true.
        assertEquals("{\"resolve\":{\"ret\":true}}", awaitSettled());
        return gatt;
    }

    private String call(String command, String args) throws InterruptedException {
        calls.messages.clear();
        calls.call("btclassic_spp", command, args);
        return awaitSettled();
    }

    @Test
    public void scanBleFindsEachDeviceOnceAndAFailureRejects() throws Exception {
        assertEquals("{\"resolve\":{\"devices\":[{\"name\":\"Watch\",\"address\":\"00:11:22:33:44:55\"}]}}", scanBle("Watch"));

        calls.messages.clear();
        calls.call("btclassic_spp", "scanBle", "{}");
        // SCAN_FAILED_INTERNAL_ERROR is 3, hence "code 3" in the rejection.
        scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(awaitSettled().contains("BLE scan failed with code 3"));
    }

    @Test
    public void aSubscribedNotificationReachesTheChannelAndASendReachesTheWriteCharacteristic() throws Exception {
        BluetoothGatt gatt = connectBle();
        assertEquals(BleManager.MAX_MTU, manager.mtuSize);

        assertEquals("{\"resolve\":null}", call("subscribeBle", "{}"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(BleManager.CLIENT_CONFIG).getValue());
        // Fed straight into the manager's callback: bytes 7, 8 encode to "Bwg=", which must appear
        // in a data event.
        manager.gattCallback.onCharacteristicChanged(gatt, notify, new byte[]{7, 8});
        String data = Base64.getEncoder().encodeToString(new byte[]{7, 8});
        await(m -> m.contains("\"kind\":\"data\"") && m.contains(data));

        // "AQID" decodes to 1, 2, 3, the bytes the shadow GATT must record as written.
        assertEquals("{\"resolve\":null}", call("sendBle", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"AQID\"}"));
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());

        // A disconnect that nobody asked for, with status 8, must be reported as a lost link
        // carrying that status.
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        await(m -> m.contains("BLE link lost, status 8"));
    }

    @Test
    public void aDisconnectThatWasAskedForSendsNoDrop() throws Exception {
        connectBle();
        call("disconnect", "{\"addr\":\"" + ADDRESS + "\"}");
        // Idles so that any late connection event is already in the messages before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.messages.toString().contains("link lost"));
        assertNull(manager.gatt);
    }

    @Test
    public void gattEventsFromAnotherGattAreIgnoredAndAFailedMtuRequestGives23() throws Exception {
        BluetoothGatt gatt = connectBle();
        // A second GATT on another address shares gattCallback, so the callback has to compare the
        // gatt it is given.
        BluetoothGatt other = adapter.getRemoteDevice("66:77:88:99:AA:BB").connectGatt(activity, false, manager.gattCallback);
        CompletableDeferred<Integer> mtu = CompletableDeferredKt.CompletableDeferred(null);
        manager.pendingMtu = mtu;
        // Status 0 from the other GATT must leave the deferred pending.
        manager.gattCallback.onMtuChanged(other, 185, 0);
        assertFalse(mtu.isCompleted());
        // Status 133 from the manager's own GATT is a failure: the deferred gets 23 rather than
        // 185, and mtuSize follows.
        manager.gattCallback.onMtuChanged(gatt, 185, 133);
        assertEquals(Integer.valueOf(23), mtu.getCompleted());
        assertEquals(23, manager.mtuSize);
        // A drop on the other GATT leaves the manager's connection in place.
        manager.gattCallback.onConnectionStateChange(other, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(manager.connectedDevice != null);
    }

    @Test
    public void writeBytesRulesTooLongBusyThenStartedAndNotConnected() throws Exception {
        // Before any connect, a send rejects at once.
        assertTrue(call("sendBle", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"AQID\"}").contains("BLE GATT not connected"));
        BluetoothGatt gatt = connectBle();
        // With an MTU of 23, at most 20 bytes fit (23 - 3), so 21 bytes reject with "21 > 20".
        manager.mtuSize = 23;
        String tooLong = Base64.getEncoder().encodeToString(new byte[21]);
        assertTrue(call("sendBle", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"" + tooLong + "\"}").contains("BLE packet too long: 21 > 20"));

        // The first write attempt reports busy, and after 100 ms writes succeed. The call must
        // still resolve with bytes 9, 9 from "CQk=", so a busy write is tried again.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        calls.messages.clear();
        calls.call("btclassic_spp", "sendBle", "{\"addr\":\"" + ADDRESS + "\",\"b64data\":\"CQk=\"}");
        Thread.sleep(100);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertEquals("{\"resolve\":null}", awaitSettled());
        assertArrayEquals(new byte[]{9, 9}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void anImmediateFailureIsRetriedOnceAndADisconnectFailsAPendingConnect() throws Exception {
        scanBle("Watch");
        calls.messages.clear();
        calls.call("btclassic_spp", "connectBle", "{\"addr\":\"" + ADDRESS + "\"}");
        awaitGatt(1);
        // Status 133 on the first attempt must open a second GATT, which is the one retry.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
        awaitGatt(2);
        // A disconnect during the retry rejects the pending connect, and no third GATT is opened.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(awaitSettled().contains("BLE GATT connection timed out or failed"));
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void aTimeoutIsNotRetried() throws Exception {
        scanBle("Watch");
        calls.messages.clear();
        calls.call("btclassic_spp", "connectBle", "{\"addr\":\"" + ADDRESS + "\"}");
        // Nothing answers the connect, so it times out; having only one GATT shows that no retry
        // followed.
        assertTrue(awaitSettled().contains("BLE GATT connection timed out or failed"));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }
}
