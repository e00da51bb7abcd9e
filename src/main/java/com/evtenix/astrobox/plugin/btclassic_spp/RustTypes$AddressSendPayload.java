package com.evtenix.astrobox.plugin.btclassic_spp;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RustTypes$AddressSendPayload {

    public String addr;
    /**
     * Starts as an empty string, unlike addr, so reading it before any set gives "" instead of a
     * throw.
     */
    private String b64data = "";

    public final String getAddr() {
        String str = this.addr;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("addr");
        throw null;
    }

    public final String getB64data() {
        return this.b64data;
    }

    public final void setAddr(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.addr = str;
    }

    public final void setB64data(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.b64data = str;
    }

}
