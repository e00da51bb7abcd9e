package com.evtenix.astrobox.plugin.btclassic_spp;

import X2.h_2;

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
        h_2.g("addr");
        throw null;
    }

    public final void setAddr(String str) {
        h_2.e("<set-?>", str);
        this.addr = str;
    }

}
