package com.selsafen.sip.media;

public class RtpPlayer {
    static {
        System.loadLibrary("jnizayan");
    }

    public static native int prepare(Object dataObj,
                                     short[] parameters);

    public static native int open(int app, int sampleRateInHz, int channelConfig,
                                  String className);

    public static native int close(int app);

    public static native int encode(int app, short[] lin, int offset,
                                    byte[] encoded, int size, int codecType,
                                    int sampleRate);

    public static native int decode(int app, byte[] encoded, short[] lin, int size);

    public static native int senddtmf(int app, int event, short duration, char digit, byte volume, byte payloadType);

    public static native int senddtmf(int app, char digit, char mode, byte volume, byte payloadType);
}
