/*
 * Exposes the manager's scans, connects, sends and disconnect as Tauri commands. Each command
 * parses its arguments, then either answers at once or launches a coroutine on a main-thread scope
 * that resolves or rejects the invoke later. Link errors and received bytes come back through
 * listeners set in init, which turn them into events on the channel that the page registered with
 * listen. Scans check the adapter first, then the runtime permissions, and park the invoke in
 * pendingScan until the permission result arrives.
 */
package com.evtenix.astrobox.plugin.btclassic_spp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.core.content.ContextCompat
import app.ble.ActionRunnable
import app.ble.BleManager
import app.ble.LinkListener
import app.ble.PendingScan
import app.ble.RequestPermissionsTask
import app.ble.ScanKind
import app.ble.bleConnectCoroutine
import app.ble.bleSendCoroutine
import app.ble.bleSubscribeCoroutine
import app.ble.connectClassicCoroutine
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Bluetooth to the watch, classic (SPP) and BLE: scans, one link at a time, and the page's data
 * channel for received bytes and link errors.
 */
@TauriPlugin
class BtClassicSPPPlugin(activity: Activity) : Plugin(activity) {
    /** A scan waiting for the Bluetooth permissions. */
    @JvmField var pendingScan: PendingScan? = null
    /**
     * Built from the application context, so the manager does not hold the activity.
     */
    val manager = BleManager(activity.applicationContext)
    /**
     * A supervisor scope, so one failing command coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set by listen; until then, every event is dropped.
     */
    @Volatile private var dataChannel: RustTypes.AddressChannelArg? = null

    init {
        // Errors become events of kind "error" with a message, and bytes become events of kind
        // "data" with base64 text. sendEvent adds the listening address to each.
        manager.listener = LinkListener { error -> sendEvent(JSObject().put("kind", "error").put("message", error.message)) }
        manager.dataListener = { bytes -> sendEvent(JSObject().put("kind", "data").put("data", Base64.getEncoder().encodeToString(bytes))) }
    }

    override fun load(webView: WebView) {
        // The manager also logs to this WebView's console.
        manager.webView = webView
    }

    private fun sendEvent(event: JSObject) {
        val target = dataChannel ?: return
        target.channel.send(event.put("addr", target.addr))
    }

    /**
     * From API 31 scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier
     * versions need fine location to scan.
     */
    private fun requiredPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    @Command
    fun scan(invoke: Invoke) = startScan(ScanKind.CLASSIC, invoke)

    @Command
    fun scanBle(invoke: Invoke) = startScan(ScanKind.BLE, invoke)

    /** Scans, or first asks for the permissions and scans once they are granted. */
    private fun startScan(kind: ScanKind, invoke: Invoke) {
        // The adapter is checked before permissions; a missing or disabled adapter rejects with
        // SCAN_ERROR and readyMessage's reason.
        manager.readyMessage(kind == ScanKind.BLE)?.let {
            invoke.reject("SCAN_ERROR", it)
            return
        }
        val missing = requiredPermissions().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // The invoke is parked, and onPermissionsResult answers it once the request posted to the
        // UI thread returns.
        if (missing.isNotEmpty()) {
            pendingScan = PendingScan(kind, invoke)
            activity.runOnUiThread(ActionRunnable(RequestPermissionsTask(missing.toTypedArray(), this), 0))
            return
        }
        scope.launch {
            try {
                val devices = JSONArray()
                if (kind == ScanKind.CLASSIC) {
                    for (found in manager.scanClassic()) {
                        val device = RustTypes.SPPDevice()
                        // Reading the name can throw, and an unreadable or missing name becomes an
                        // empty string.
                        device.name = runCatching { found.name }.getOrNull() ?: ""
                        device.address = found.address
                        devices.put(JSObject().put("name", device.name).put("address", device.address))
                    }
                } else {
                    for (found in manager.scanBle()) {
                        devices.put(JSObject().put("name", found.name ?: "").put("address", found.address))
                    }
                }
                // Resolves with a devices array whose entries each have a name and an address.
                invoke.resolve(JSObject().put("devices", devices))
            } catch (e: Exception) {
                invoke.reject("SCAN_ERROR", e.message ?: e.toString())
            }
        }
    }

    /** The host's answer to RequestPermissionsTask's request. */
    fun onPermissionsResult(result: Map<String, Boolean>) {
        val pending = pendingScan ?: return
        pendingScan = null
        // An empty result counts as a denial, because all() is true for no entries. When
        // permissions are granted, startScan runs again and rechecks the adapter and permissions.
        if (result.isNotEmpty() && result.values.all { it }) {
            startScan(pending.kind, pending.invoke)
        } else {
            pending.invoke.reject("PERMISSION_DENIED", "Bluetooth permissions were denied")
        }
    }

    @Command
    fun connect(invoke: Invoke) {
        val arg = invoke.parseArgs(ConnectArg::class.java)
        // Arguments are parsed on the command's thread. The connect runs in the main scope and
        // answers the invoke itself.
        scope.launch { manager.connectClassicCoroutine(this@BtClassicSPPPlugin, arg, invoke) }
    }

    @Command
    fun connectBle(invoke: Invoke) {
        val arg = invoke.parseArgs(ConnectArg::class.java)
        scope.launch { manager.bleConnectCoroutine(arg, invoke) }
    }

    @Command
    fun subscribeBle(invoke: Invoke) {
        scope.launch { manager.bleSubscribeCoroutine(invoke) }
    }

    @Command
    fun send(invoke: Invoke) {
        val payload = invoke.parseArgs(RustTypes.AddressSendPayload::class.java)
        // The address appears only in the error message, and the bytes go to whichever classic
        // link is open. decode throws on text that is not valid base64.
        if (manager.send(Base64.getDecoder().decode(payload.b64data))) {
            invoke.resolve()
        } else {
            invoke.reject("SEND_ERROR", "Not connected: ${payload.addr}")
        }
    }

    @Command
    fun sendBle(invoke: Invoke) {
        val payload = invoke.parseArgs(RustTypes.AddressSendPayload::class.java)
        scope.launch { manager.bleSendCoroutine(Base64.getDecoder().decode(payload.b64data), invoke) }
    }

    /** The page's data channel: received bytes and link errors arrive there. */
    @Command
    fun listen(invoke: Invoke) {
        // A later listen replaces the earlier channel, so events go only to the newest one.
        dataChannel = invoke.parseArgs(RustTypes.AddressChannelArg::class.java)
        invoke.resolve()
    }

    @Command
    fun disconnect(invoke: Invoke) {
        // The parsed address does not choose the link: the manager closes whatever link is open.
        invoke.parseArgs(RustTypes.AddressArg::class.java)
        manager.disconnect()
        invoke.resolve()
    }
}
