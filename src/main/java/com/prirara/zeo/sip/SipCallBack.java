package com.prirara.zeo.sip;

public interface SipCallBack {

    void registrationCallback(int responseCode,String status);

    void callStatusCallback(int callState,int responseCode,String status);

    /**
     * The int is a status code: SipFetch passes 3000 on success, 3001 on failure and 3002 on
     * timeout.
     */
    void udpFethCallback(int i,String ourNum,String balanace,String si,String hd,String ft,String delayParam,String proparamotionParam);

    void connectedTime(long connTime);
}
