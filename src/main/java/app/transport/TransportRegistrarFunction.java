/*
 * Adapts one of two TransportRegistrar factory methods to the d_2 interface, with variant choosing
 * which one is called.
 */
package app.transport;

import F2.E_2;

import com.google.firebase.datatransport.TransportRegistrar;

import n2.d_2;

public final class TransportRegistrarFunction implements d_2 {
    public final int variant;

    @Override // n2.d_2
    public final Object d(E_2 container) {
        // Variant 0 calls b; every other value calls a.
        switch (this.variant) {
            case 0:
                return TransportRegistrar.b(container);
            default:
                return TransportRegistrar.a(container);
        }
    }

    public TransportRegistrarFunction(int i) {
        this.variant = i;
    }
}
