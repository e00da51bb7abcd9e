package com.evtenix.astrobox.plugin.btclassic_spp;

import X2.h_2;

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
        h_2.g("addr");
        throw null;
    }

    public final String getB64data() {
        return this.b64data;
    }

    public final void setAddr(String str) {
        h_2.e("<set-?>", str);
        this.addr = str;
    }

    public final void setB64data(String str) {
        h_2.e("<set-?>", str);
        this.b64data = str;
    }

}
