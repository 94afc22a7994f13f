package com.prirara.zeo.sip;

public interface SipCallBack {

    void registrationCallback(int responseCode,String status);

    void callStatusCallback(int callState,int responseCode,String status);

    /**
     * The status: SipFetch passes 3000 on success, 3001 on failure and 3002 on
     * timeout.
     */
    void udpFetchCallback(int status,String outbound,String balance,String sipHost,String header,String footer,String delayParam,String ptime);

    void connectedTime(long connTime);
}
