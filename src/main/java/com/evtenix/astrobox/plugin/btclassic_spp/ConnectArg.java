package com.evtenix.astrobox.plugin.btclassic_spp;

import app.tauri.annotation.InvokeArg;

/**
 * The device to connect to; remove_bond unpairs it first, and fallback_channels are the RFCOMM
 * channels tried in order when the serial port service cannot be reached.
 */
@InvokeArg
public final class ConnectArg {
    public String addr;
    public boolean remove_bond;
    public int[] fallback_channels = new int[0];
}
