package com.evtenix.astrobox.plugin.btclassic_spp;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.address = str;
    }

    public final void setName(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.name = str;
    }

}
