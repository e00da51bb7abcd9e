package com.evtenix.astrobox.plugin.btclassic_spp;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.throwUninitializedPropertyAccessException("addr");
        throw null;
    }

    public final Channel getChannel() {
        Channel channel = this.channel;
        if (channel != null) {
            return channel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("channel");
        throw null;
    }

    public final void setAddr(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.addr = str;
    }

    public final void setChannel(Channel channel) {
        Intrinsics.checkNotNullParameter(channel, "<set-?>");
        this.channel = channel;
    }

}
