/*
 * Mutable holder that the command's arguments fill through its getters and setters. addr starts
 * null and remove_bond starts false. fallback_channels starts as an empty array, so an argument
 * without it carries no fallback channels and no null array.
 */
package com.evtenix.astrobox.plugin.btclassic_spp;

import app.tauri.annotation.InvokeArg;

/**
 * The device to connect to; remove_bond unpairs it first, and fallback_channels are the RFCOMM
 * channels tried in order when the serial port service cannot be reached.
 */
@InvokeArg
public final class ConnectArg {

    private String addr;
    private boolean remove_bond;
    private int[] fallback_channels = new int[0];

    public final String getAddr() {
        return this.addr;
    }

    public final void setAddr(String str) {
        this.addr = str;
    }

    public final boolean getRemove_bond() {
        return this.remove_bond;
    }

    public final void setRemove_bond(boolean z) {
        this.remove_bond = z;
    }

    public final int[] getFallback_channels() {
        return this.fallback_channels;
    }

    public final void setFallback_channels(int[] iArr) {
        this.fallback_channels = iArr;
    }

}
