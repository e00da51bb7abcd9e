package app.ble

/** Which scan a PendingScan waits to run. */
enum class ScanKind { CLASSIC, BLE }
