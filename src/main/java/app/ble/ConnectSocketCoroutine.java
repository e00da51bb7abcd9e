/*
 * Runs a blocking BluetoothSocket.connect alongside a CloseSocketAfterDelay built from the stored
 * timeout and socket. h builds a fresh instance through j, which copies timeout and socket and
 * keeps the scope argument in value, then runs l with the unit value.
 */
package app.ble;

import android.bluetooth.BluetoothSocket;

import f3.d0_2;

public final class ConnectSocketCoroutine extends P2.h_2 implements W2.p_2 {
	public final BluetoothSocket socket;
	public final long timeout;
	public Object value;

	public ConnectSocketCoroutine(long timeout, N2.d_2 continuation, BluetoothSocket bluetoothSocket) {
		super(2, continuation);
		this.socket = bluetoothSocket;
		this.timeout = timeout;
	}

		@Override
	public final Object h(Object obj, Object obj2) {
		f3.v_2 scope = (f3.v_2) obj;
		ConnectSocketCoroutine coroutine = (ConnectSocketCoroutine) j((N2.d_2) obj2, scope);
		K2.h_2 unit = K2.h_2.a;
		coroutine.l(unit);
		return unit;
	}

		@Override
	public final N2.d_2 j(N2.d_2 continuation, Object obj) {
		ConnectSocketCoroutine connectSocketCoroutine = new ConnectSocketCoroutine(this.timeout, continuation, this.socket);
		connectSocketCoroutine.value = obj;
		return connectSocketCoroutine;
	}

		@Override
	public final Object l(Object obj) {
		try {
			O2.a_2 suspended = O2.a_2.COROUTINE_SUSPENDED;
			L0.o_2.G(obj);
			f3.v_2 scope = (f3.v_2) this.value;
			m3.e_2 dispatcher = f3.D_2.a;
			BluetoothSocket bluetoothSocket;
			// The helper gets the same socket and timeout and is handed over before connect starts
			// blocking.
			d0_2 job = f3.x_2.j(scope, m3.d_2.l, new CloseSocketAfterDelay(this.timeout, null, bluetoothSocket = this.socket), 2);
			try {
				bluetoothSocket.connect();
			} finally {
				// Being in finally, b(null) is called on the returned object both when connect
				// returns and when it throws.
				job.b(null);
			}
			return K2.h_2.a;
		} catch (Throwable thrown) {
			// Any Throwable, including the checked IOException that connect can throw, is rethrown
			// as the same object without wrapping.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
