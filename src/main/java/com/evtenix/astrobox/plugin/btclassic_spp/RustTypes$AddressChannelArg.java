package com.evtenix.astrobox.plugin.btclassic_spp;

import X2.h_2;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class RustTypes$AddressChannelArg {

    /**
     * Public and starts null, so direct field reads can still see null.
     */
    public String addr;
    public Channel channel;

    /**
     * Both getters never return null; reading addr or channel before it is set ends in a throw.
     */
    public final String getAddr() {
        String str = this.addr;
        if (str != null) {
            return str;
        }
        h_2.g("addr");
        throw null;
    }

    public final Channel getChannel() {
        Channel channel = this.channel;
        if (channel != null) {
            return channel;
        }
        h_2.g("channel");
        throw null;
    }

    public final void setAddr(String str) {
        h_2.e("<set-?>", str);
        this.addr = str;
    }

    public final void setChannel(Channel channel) {
        h_2.e("<set-?>", channel);
        this.channel = channel;
    }

}
