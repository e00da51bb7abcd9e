/*
 * Feeds Android BLE scan callbacks to a BleManager: single and batched results each go through
 * BleManager.handleScanResult on the calling thread, while scan failures are posted with their
 * error code to the manager's main handler.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.Iterator;
import java.util.List;

public final class ScanCallbackImpl extends ScanCallback {
	public final BleManager manager;

	public ScanCallbackImpl(BleManager bleManager) {
		this.manager = bleManager;
	}

	public final void onBatchScanResults(List results) {
		Intrinsics.checkNotNullParameter(results, "results");
		Iterator it = results.iterator();
		while (it.hasNext()) {
			// Results are handled one at a time in list order; an empty batch does nothing.
			BleManager.handleScanResult(this.manager, (ScanResult) it.next());
		}
	}

	public final void onScanFailed(int errorCode) {
		BleManager bleManager = this.manager;
		bleManager.mainHandler.post(() -> bleManager.onScanFailed(errorCode));
	}

	public final void onScanResult(int callbackType, ScanResult scanResult) {
		Intrinsics.checkNotNullParameter(scanResult, "result");
		BleManager.handleScanResult(this.manager, scanResult);
	}
}
