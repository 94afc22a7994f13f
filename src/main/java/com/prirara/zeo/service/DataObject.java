/*
 * Holds one process-wide set of account and connection settings, such as host, user name, password
 * and outbound and agent addresses with ports, behind a lazily created instance. Callers fetch it
 * through getDataObjectInstance, then read and write fields with getters and setters that store
 * values as given. The ptime list is static and is shared apart from the instance.
 */
package com.prirara.zeo.service;

import java.io.Serializable;
import java.util.ArrayList;

public class DataObject implements Serializable {
    /**
     * Static, so it is not serialized; deserializing a DataObject produces a separate object that
     * this field does not point to.
     */
    static DataObject dataObject = null;

    private DataObject() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, since the
     * shown code never resets the field to null.
     */
    public static DataObject getDataObjectInstance() {
        if (dataObject == null) {
            dataObject = new DataObject();
        }
        return dataObject;
    }

    /**
     * These fields are package-private, so classes in this package can read or write them
     * directly, bypassing the accessors.
     */
    String rtpmode;
    boolean rtpmode1;
    boolean rtpmode2;
    boolean rtpfixed;

    boolean isudp;
    String dispname;
    String opcode;
    String sipHost;
    String userName;
    String outbound;
    /**
     * Ports are not range-checked; any int, including zero or a negative value, is stored as
     * given.
     */
    int outboundPort;
    String liteagent;
    int liteagentPort;
    String password;
    String payload;


    /**
     * Static and shared by every caller; getPtimelist returns this live list, so anything added
     * through it is seen everywhere.
     */
    public static ArrayList<String> ptimelist = new ArrayList<>();

    public static ArrayList<String> getPtimelist() {
        return ptimelist;
    }

    /**
     * Replaces the list reference without copying, so later changes made to the passed list show
     * up through getPtimelist.
     */
    public static void setPtimelist(ArrayList<String> ptimelist) {
        DataObject.ptimelist = ptimelist;
    }

    public String getDispname() {
        return dispname;
    }

    public String getLiteagent() {
        return liteagent;
    }

    public int getLiteagentPort() {
        return liteagentPort;
    }

    public String getOpcode() {
        return opcode;
    }

    public String getOutbound() {
        return outbound;
    }

    public int getOutboundPort() {
        return outboundPort;
    }

    public String getPassword() {
        return password;
    }

    public String getPayload() {
        return payload;
    }

    public String getRtpmode() {
        return rtpmode;
    }

    public String getSipHost() {
        return sipHost;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRtpfixed() {
        return rtpfixed;
    }

    public boolean isRtpmode1() {
        return rtpmode1;
    }

    public boolean isRtpmode2() {
        return rtpmode2;
    }

    public boolean isudp() {
        return isudp;
    }

    public void setDispname(String dispname) {
        this.dispname = dispname;
    }

    public void setIsudp(boolean isudp) {
        this.isudp = isudp;
    }

    public void setLiteagent(String liteagent) {
        this.liteagent = liteagent;
    }

    public void setLiteagentPort(int liteagentPort) {
        this.liteagentPort = liteagentPort;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }

    public void setOutbound(String outbound) {
        this.outbound = outbound;
    }

    public void setOutboundPort(int outboundPort) {
        this.outboundPort = outboundPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setRtpfixed(boolean rtpfixed) {
        this.rtpfixed = rtpfixed;
    }

    public void setRtpmode(String rtpmode) {
        this.rtpmode = rtpmode;
    }

    public void setRtpmode1(boolean rtpmode1) {
        this.rtpmode1 = rtpmode1;
    }

    public void setRtpmode2(boolean rtpmode2) {
        this.rtpmode2 = rtpmode2;
    }

    public void setSipHost(String sipHost) {
        this.sipHost = sipHost;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
