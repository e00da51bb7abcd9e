package app.ble

import java.io.IOException
import kotlinx.coroutines.channels.Channel

internal suspend fun BleManager.streamWriteLoop(input: Channel<ByteArray>) {
    // Chunks are written in channel order until the channel closes.
    for (chunk in input) {
        try {
            // Chunks are dropped while no stream is open.
            outputStream?.write(chunk)
            outputStream?.flush()
        } catch (e: IOException) {
            // Report the failure on the handler's thread and stop writing
            mainHandler.post(ErrorCallbackRunnable(listener, e, 0))
            break
        }
    }
}
