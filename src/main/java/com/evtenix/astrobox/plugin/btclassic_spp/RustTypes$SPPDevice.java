package com.evtenix.astrobox.plugin.btclassic_spp;

import X2.h_2;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RustTypes$SPPDevice {

    /**
     * Both fields start empty, so a device read before being filled reports "" rather than null.
     */
    private String name = "";
    private String address = "";

    public final String getAddress() {
        return this.address;
    }

    public final String getName() {
        return this.name;
    }

    public final void setAddress(String str) {
        h_2.e("<set-?>", str);
        this.address = str;
    }

    public final void setName(String str) {
        h_2.e("<set-?>", str);
        this.name = str;
    }

}
