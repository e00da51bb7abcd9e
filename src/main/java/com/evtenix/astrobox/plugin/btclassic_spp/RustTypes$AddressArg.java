package com.evtenix.astrobox.plugin.btclassic_spp;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RustTypes$AddressArg {

    public String addr;

    /**
     * Never returns null: if addr was never set, the call ends in a throw instead.
     */
    public final String getAddr() {
        String str = this.addr;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("addr");
        throw null;
    }

    public final void setAddr(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.addr = str;
    }

}
