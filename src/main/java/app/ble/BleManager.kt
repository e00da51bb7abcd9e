/*
 * Keeps one Bluetooth link to the watch, either a classic RFCOMM socket or a BLE GATT connection,
 * and runs the scans that find devices for it. Scans and requests are suspend functions that wait
 * on CompletableDeferred values, and callbacks complete them: the discovery receiver, the scan
 * callback through onScanFailed and handleScanResult, and GattCallback through the pending fields.
 * A classic link gets a reader coroutine that posts received bytes to the main thread, and a write
 * loop fed by an unbounded channel. disconnect tears down both kinds of link, and
 * connectClassicDevice calls it before it opens a new one.
 */
package app.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * One Bluetooth link to the watch at a time: classic RFCOMM (SPP) or BLE GATT. Link errors go to
 * [listener], received bytes to [dataListener]; every log line also goes to the WebView's console.
 */
class BleManager(@JvmField val appContext: Context) {
    /**
     * Bound to the main looper: received bytes, link errors and console logging are posted through
     * it, so listeners and the WebView run on the main thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because the plugin sets these listeners while IO coroutines and posted tasks read
     * them.
     */
    @JvmField @Volatile var listener: LinkListener? = null
    @Volatile var dataListener: ((ByteArray) -> Unit)? = null
    @Volatile var webView: WebView? = null
    @JvmField val permissionRequestCode = 1002
    val mutex = Mutex()
    /**
     * This supervisor scope on the IO dispatcher runs the reader and writer coroutines, and one
     * failing child does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the devices that scans passed to remember, keyed by the TextTransforms.UPPERCASE form
     * of the address. It is a concurrent map because scan callbacks write it while commands read
     * it.
     */
    private val knownDevices = ConcurrentHashMap<String, BluetoothDevice>()

    /**
     * Looked up again on every read, so it is null whenever the system has no Bluetooth manager or
     * adapter.
     */
    val bluetoothAdapter: BluetoothAdapter?
        get() = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // The classic link.
    @Volatile var socket: BluetoothSocket? = null
    @Volatile var outputStream: OutputStream? = null
    /**
     * Carries bytes from send to the current classic link's write loop. disconnect closes and
     * clears it, and send returns false from then on.
     */
    @Volatile private var writeQueue: Channel<ByteArray>? = null

    // The BLE link; GattCallback settles the pending requests.
    @JvmField @Volatile var gatt: BluetoothGatt? = null
    @JvmField val gattCallback = GattCallback(this)
    /**
     * Each pending request is stored before its GATT call starts, so a fast callback finds it, and
     * it is cleared again when the call fails to start.
     */
    @JvmField @Volatile var pendingConnect: CompletableDeferred<Boolean>? = null
    @JvmField @Volatile var pendingMtu: CompletableDeferred<Int>? = null
    @JvmField @Volatile var pendingServiceDiscovery: CompletableDeferred<Boolean>? = null
    @JvmField @Volatile var pendingDescriptorWrite: CompletableDeferred<Boolean>? = null
    @JvmField @Volatile var pendingRead: CompletableDeferred<Boolean>? = null
    @JvmField @Volatile var manualDisconnect = false
    @JvmField @Volatile var connectedDevice: BluetoothDevice? = null
    /**
     * The current ATT MTU; disconnect resets it to DEFAULT_MTU (23).
     */
    @JvmField @Volatile var mtuSize = DEFAULT_MTU
    @Volatile var writeCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /** Runs once on the main thread after the next usable BLE link. */
    @Volatile var pendingCallback: Runnable? = null
    @Volatile var connecting = false

    /**
     * Holds BLE scan results by raw address in first-seen order. Access synchronizes on the map
     * itself, because scan callbacks add to it while scanBle clears and copies it.
     */
    private val bleResults = LinkedHashMap<String, BleScannedDevice>()
    /**
     * Set only while scanBle runs, so onScanFailed outside a scan does nothing.
     */
    @Volatile private var bleScanFailure: CompletableDeferred<Int>? = null

    /**
     * Writes to logcat, then to the page's console. JSONObject.quote turns the message into a
     * quoted, escaped JS string literal, and the post keeps evaluateJavascript on the main thread.
     */
    fun log(message: String) {
        Log.i(TAG, message)
        mainHandler.post { webView?.evaluateJavascript("console.log(" + JSONObject.quote(message) + ")", null) }
    }

    /** Null when Bluetooth can be used, else why not. */
    fun readyMessage(ble: Boolean): String? {
        // The ble flag changes only the wording, because both kinds of link need the same adapter
        // state.
        val adapter = bluetoothAdapter ?: return "Bluetooth adapter not available"
        if (!adapter.isEnabled) return if (ble) "Bluetooth is disabled (BLE)" else "Bluetooth is disabled"
        return null
    }

    fun isReady(ble: Boolean): Boolean = readyMessage(ble) == null

    /** A device that a scan found or that is bonded; null for any other address. */
    fun findDevice(address: String): BluetoothDevice? {
        // Lookups pass the address through the same TextTransforms.UPPERCASE call that remember
        // uses, so the keys match. The bonded-device fallback compares without regard to case, and
        // a failure to read bonded devices gives null.
        val key = TextTransforms.UPPERCASE.invoke(address) as String
        return knownDevices[key]
            ?: runCatching { bluetoothAdapter?.bondedDevices?.firstOrNull { it.address.equals(key, true) } }.getOrNull()
    }

    private fun remember(device: BluetoothDevice) {
        knownDevices[TextTransforms.UPPERCASE.invoke(device.address) as String] = device
    }

    fun onData(bytes: ByteArray) {
        dataListener?.invoke(bytes)
    }

    /** Classic discovery until the adapter says it finished (at most SCAN_MILLIS); each device once. */
    suspend fun scanClassic(): List<BluetoothDevice> = withContext(Dispatchers.Main) {
        // Runs on the main thread, and a missing adapter throws with readyMessage's reason.
        val adapter = bluetoothAdapter ?: throw IOException(readyMessage(false))
        // Keyed by address, so a device announced twice is kept once, at its first position.
        val found = LinkedHashMap<String, BluetoothDevice>()
        val finished = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothDevice.ACTION_FOUND) {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) found[device.address] = device
                } else {
                    finished.complete(Unit)
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        try {
            // Any running discovery is cancelled before a new one starts. startDiscovery returns
            // false when it could not start.
            adapter.cancelDiscovery()
            if (!adapter.startDiscovery()) throw IOException("Bluetooth discovery did not start")
            log("Kotlin: classic discovery started")
            // A timeout is not an error: after SCAN_MILLIS (12 s) the devices found so far are
            // returned.
            withTimeoutOrNull(SCAN_MILLIS) { finished.await() }
        } finally {
            // This runs on success, timeout, cancellation or a throw, so the receiver is always
            // unregistered.
            adapter.cancelDiscovery()
            appContext.unregisterReceiver(receiver)
        }
        found.values.forEach { remember(it) }
        found.values.toList()
    }

    /** A BLE scan for SCAN_MILLIS; each device once, by address. */
    suspend fun scanBle(): List<BleScannedDevice> = withContext(Dispatchers.Main) {
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: throw IOException("BLE scanner not available")
        // Results from an earlier scan are dropped, so each call reports only what it saw.
        synchronized(bleResults) { bleResults.clear() }
        val failure = CompletableDeferred<Int>()
        // Published before startScan, so an immediate failure callback finds it.
        bleScanFailure = failure
        val callback = ScanCallbackImpl(this@BleManager)
        scanner.startScan(callback)
        log("Kotlin: BLE scan started")
        try {
            // Null means 12 s passed with no failure, which is the normal end. A code means
            // onScanFailed fired, and the scan throws.
            val code = withTimeoutOrNull(SCAN_MILLIS) { failure.await() }
            if (code != null) throw IOException("BLE scan failed with code $code")
        } finally {
            // Wrapped so that a failing stopScan cannot hide the scan's result or its own
            // exception.
            runCatching { scanner.stopScan(callback) }
            bleScanFailure = null
        }
        synchronized(bleResults) { bleResults.values.toList() }
    }

    fun onScanFailed(code: Int) {
        bleScanFailure?.complete(code)
    }

    /**
     * Returns (true, null) on success, or (false, reason) on failure. With fallbackChannels [1, 6]
     * it makes three attempts: the service record, channel 1, then channel 6. If all three fail,
     * the reason is channel 6's error.
     */
    suspend fun connectClassicDevice(
        activity: Activity,
        address: String,
        removeBond: Boolean,
        fallbackChannels: List<Int>,
    ): Pair<Boolean, String?> {
        readyMessage(false)?.let { return Pair(false, it) }
        val device = findDevice(address) ?: return Pair(false, "Device not found: $address")
        // Stops discovery and closes any current link of either kind before connecting, so only
        // one link exists at a time.
        bluetoothAdapter?.cancelDiscovery()
        disconnect()
        if (removeBond && !bondRemover(device)) {
            log("Kotlin: bond removal failed; connecting anyway.")
        }
        // The serial-port service record first, then each fallback channel in order.
        val attempts = listOf<Pair<String, () -> BluetoothSocket>>(
            "the serial port service" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
        ) + fallbackChannels.map { channel ->
            "RFCOMM channel $channel" to {
                // createRfcommSocket(int) is reached by reflection. Errors it throws arrive
                // wrapped in InvocationTargetException, which the catch below unwraps.
                device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, channel) as BluetoothSocket
            }
        }
        var lastError = "no socket could be opened"
        for ((name, open) in attempts) {
            log("Kotlin: connecting to ${device.address} through $name")
            try {
                // If connect fails, the candidate socket is closed here, and the error goes on to
                // the outer catch before the next attempt.
                val candidate = open()
                try {
                    connectSocket(candidate, CONNECT_MILLIS)
                } catch (e: IOException) {
                    runCatching { candidate.close() }
                    throw e
                }
                startStreams(candidate)
                log("Kotlin: connected through $name")
                return Pair(true, null)
            } catch (e: Exception) {
                val cause = if (e is InvocationTargetException) e.targetException else e
                // The cause's message becomes the reason, or its string form when it has no
                // message.
                lastError = cause.message ?: cause.toString()
                log("Kotlin: $name failed: $lastError")
            }
        }
        return Pair(false, lastError)
    }

    /** Connects the socket; closeSocketAfterDelay closes it if connect() still blocks after timeoutMs. */
    suspend fun connectSocket(socket: BluetoothSocket, timeoutMs: Long) = coroutineScope {
        // The watchdog is a child of this scope. Cancelling it once connect returns or throws lets
        // coroutineScope finish at once instead of waiting out timeoutMs.
        val watchdog = launch { closeSocketAfterDelay(timeoutMs, socket) }
        try {
            socket.connect()
        } finally {
            watchdog.cancel()
        }
    }

    private fun startStreams(connected: BluetoothSocket) {
        socket = connected
        outputStream = connected.outputStream
        // Unbounded, so trySend in send fails only after the channel is closed.
        val queue = Channel<ByteArray>(Channel.UNLIMITED)
        writeQueue = queue
        scope.launch { streamWriteLoop(queue) }
        val input = connected.inputStream
        scope.launch {
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Each read reuses the buffer, so every chunk is copied to its exact length
                    // before it is posted. For example, a 300-byte read posts a 300-byte array.
                    val bytes = buffer.copyOf(count)
                    mainHandler.post { onData(bytes) }
                }
            } catch (e: IOException) {
                // the link closed
            }
            // A link that was not disconnected on purpose dropped.
            if (socket === connected && !manualDisconnect) {
                // disconnect clears socket before it closes it, so a reader that ends because of
                // disconnect fails this identity check and reports nothing. A reader whose socket
                // was replaced also stays silent.
                mainHandler.post(ErrorCallbackRunnable(listener, IOException("Bluetooth link lost"), 0))
            }
        }
    }

    /** Queues bytes for the classic link's write loop; false without a link. */
    fun send(bytes: ByteArray): Boolean = writeQueue?.trySend(bytes)?.isSuccess == true

    /** Closes whatever link there is; no link-drop event follows. */
    fun disconnect() {
        manualDisconnect = true
        val closing = socket
        // Cleared before the close, so the reader can see that its socket is no longer the current
        // link.
        socket = null
        outputStream = null
        writeQueue?.close()
        writeQueue = null
        runCatching { closing?.close() }
        val closingGatt = gatt
        // The GATT connection is disconnected before it is closed, and each step is wrapped so one
        // failure does not stop the rest of the reset.
        runCatching { closingGatt?.disconnect() }
        gatt = null
        runCatching { closingGatt?.close() }
        connectedDevice = null
        writeCharacteristic = null
        notifyCharacteristic = null
        pendingCallback = null
        mtuSize = DEFAULT_MTU
        manualDisconnect = false
    }

    /**
     * Asks for MAX_MTU (517) and returns the MTU that the callback reports. It returns 23 when the
     * request cannot start or no reply comes within REQUEST_MILLIS (10 s).
     */
    suspend fun requestMtu(gatt: BluetoothGatt): Int {
        val reply = CompletableDeferred<Int>()
        pendingMtu = reply
        if (!gatt.requestMtu(MAX_MTU)) {
            pendingMtu = null
            return DEFAULT_MTU
        }
        return withTimeoutOrNull(REQUEST_MILLIS) { awaitReply(reply) } ?: DEFAULT_MTU
    }

    /**
     * Like requestMtu: false when discovery cannot start or no result arrives within 10 s.
     */
    suspend fun discoverServices(gatt: BluetoothGatt): Boolean {
        val result = CompletableDeferred<Boolean>()
        pendingServiceDiscovery = result
        if (!gatt.discoverServices()) {
            pendingServiceDiscovery = null
            return false
        }
        return withTimeoutOrNull(REQUEST_MILLIS) { awaitResult(result) } ?: false
    }

    /** Picks the write and notify characteristics by their properties; true when both exist. */
    fun hasCharacteristics(services: List<BluetoothGattService>): Boolean {
        // The first match in service order wins, and a single characteristic with both write and
        // notify properties can fill both roles.
        val characteristics = services.flatMap { it.characteristics }
        writeCharacteristic = characteristics.firstOrNull {
            it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        }
        notifyCharacteristic = characteristics.firstOrNull {
            it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        }
        return writeCharacteristic != null && notifyCharacteristic != null
    }

    /** Turns notifications on for the notify characteristic and writes its client configuration descriptor. */
    suspend fun enableNotifyCoroutine(): Pair<Boolean, String?> {
        val currentGatt = gatt ?: return Pair(false, "BLE GATT not connected")
        val characteristic = notifyCharacteristic ?: return Pair(false, "BLE notify characteristic not found")
        // This only enables delivery on this side. The peer starts sending after the descriptor
        // write below.
        if (!currentGatt.setCharacteristicNotification(characteristic, true)) {
            return Pair(false, "BLE notifications could not be enabled")
        }
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG)
            ?: return Pair(false, "BLE client configuration descriptor not found")
        // NOTIFY is preferred. INDICATE is used only when the characteristic can indicate but not
        // notify.
        val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        val written = CompletableDeferred<Boolean>()
        pendingDescriptorWrite = written
        // From API 33 the value is passed in and success is a SUCCESS status code. Earlier
        // versions set the descriptor's value and get a boolean back.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            currentGatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = value
            @Suppress("DEPRECATION")
            currentGatt.writeDescriptor(descriptor)
        }
        if (!started) {
            pendingDescriptorWrite = null
            return Pair(false, "BLE descriptor write failed to start")
        }
        // There are three outcomes: null after 10 s reports a timeout, false a failed write, and
        // true success.
        val ok = withTimeoutOrNull(REQUEST_MILLIS) { awaitCompletion(written) }
            ?: return Pair(false, "BLE descriptor write timed out")
        return if (ok) Pair(true, null) else Pair(false, "BLE descriptor write failed")
    }

    companion object {
        private const val TAG = "BleManager"
        /**
         * 23 is the default BLE ATT MTU, and 517 is the largest value requested.
         */
        const val DEFAULT_MTU = 23
        const val MAX_MTU = 517
        const val SCAN_MILLIS = 12_000L
        const val CONNECT_MILLIS = 12_000L
        const val REQUEST_MILLIS = 10_000L
        /** The Serial Port Profile's service class. */
        @JvmField val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /** The Client Characteristic Configuration descriptor. */
        @JvmField val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Reading the device name can throw, so it falls back to the name in the advertisement. A
         * later result with no name keeps the name an earlier result gave.
         */
        @JvmStatic
        fun handleScanResult(manager: BleManager, result: ScanResult) {
            val device = result.device
            val name = runCatching { device.name }.getOrNull() ?: result.scanRecord?.deviceName
            manager.remember(device)
            synchronized(manager.bleResults) {
                val known = manager.bleResults[device.address]
                // Keyed by the raw address, unlike knownDevices.
                manager.bleResults[device.address] = BleScannedDevice(name ?: known?.name, device.address)
            }
        }
    }
}
