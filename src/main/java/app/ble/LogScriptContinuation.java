/*
 * Writes a message to the console of the manager's WebView: h builds a fresh instance through j
 * with the same manager and script, then runs l, which evaluates a console.log call in the page
 * and ignores its result.
 */
package app.ble;

import org.json.JSONObject;

public final class LogScriptContinuation extends P2.h_2 implements W2.p_2 {
	public final BleManager manager;
	public final String script;

	public LogScriptContinuation(BleManager bleManager, String str, N2.d_2 continuation) {
		super(2, continuation);
		this.manager = bleManager;
		this.script = str;
	}

		@Override
	public final Object h(Object obj, Object obj2) {
		f3.v_2 scope = (f3.v_2) obj;
		LogScriptContinuation coroutine = (LogScriptContinuation) j((N2.d_2) obj2, scope);
		K2.h_2 unit = K2.h_2.a;
		coroutine.l(unit);
		return unit;
	}

		@Override
	public final N2.d_2 j(N2.d_2 continuation, Object obj) {
		// The scope argument is not kept; only manager and script carry over to the new instance.
		return new LogScriptContinuation(manager, script, continuation);
	}

		@Override
	public final Object l(Object obj) {
		O2.a_2 suspended = O2.a_2.COROUTINE_SUSPENDED;
		L0.o_2.G(obj);
		String script = this.script;
		// Quote the message so it cannot break out of the JavaScript string literal.
		manager.webView.evaluateJavascript("console.log(" + JSONObject.quote(script) + ")", null);
		return K2.h_2.a;
	}
}
