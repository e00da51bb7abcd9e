/*
 * Groups the argument and value classes that the plugin's commands use: an address, an address
 * with a channel, an address with base64 data, and a device's name and address. The getters for
 * addr and channel throw while the field is null, and every setter rejects null, so a null stays
 * reachable only through the public fields. The plugin's listen keeps an AddressChannelArg, send
 * and sendBle read an AddressSendPayload, and disconnect parses an AddressArg.
 */
package com.evtenix.astrobox.plugin.btclassic_spp;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

public final class RustTypes {
    @InvokeArg
    public static final class AddressArg {

        /**
         * Public, so code can write or read it directly and bypass the getter's null check.
         */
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
            // Rejects null with an exception that names the parameter, so addr is never set back
            // to null through the setter.
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.addr = str;
        }
    }

    @InvokeArg
    public static final class AddressChannelArg {

        /**
         * Public and starts null, so direct field reads can still see null.
         */
        public String addr;
        /**
         * The channel that the plugin's sendEvent writes events to. A listen call without a
         * channel throws when the first event reads it through getChannel.
         */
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

    @InvokeArg
    public static final class AddressSendPayload {

        /**
         * The plugin's send uses this only in its error message and never to choose a link.
         */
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

        /**
         * The plugin decodes this with the standard base64 decoder before sending.
         */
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

    /**
     * The classic scan fills one of these per found device, with the device's name or an empty
     * string, and its address.
     */
    @InvokeArg
    public static final class SPPDevice {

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
}
