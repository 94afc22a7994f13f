/*
 * Exposes RTP media operations as static native methods implemented in the jnizayan library. The
 * static block loads that library when the class is first initialized, and none of the methods has
 * a Java body.
 */
package com.selsafen.sip.media;

public class RtpPlayer {
    static {
        System.loadLibrary("jnizayan");
    }

    public static native int prepare(Object dataObj,
                                     short[] parameters);

    public static native int open(int flags, int localPort, int remotePort,
                                  String remoteHost);

    public static native int close(int handle);

    public static native int encode(int handle, short[] lin, int offset,
                                    byte[] encoded, int size, int codecType,
                                    int sampleRate);

    public static native int decode(int handle, byte[] encoded, short[] lin, int size);

    public static native int senddtmf(int handle, int event, short duration, char digit, byte volume, byte payloadType);

    /**
     * This overload takes a mode character in place of an event code and duration.
     */
    public static native int senddtmf(int handle, char digit, char mode, byte volume, byte payloadType);
}
