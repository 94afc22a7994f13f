/*
 * Places an outgoing voice call that offers every codec from Codecs.getCodecs() plus DTMF, and
 * starts an RTP player once the other side's description is known. makeCall builds a fresh offer
 * in local_session, adds client parameters to the INVITE and hands it to a new extendedCall. The
 * call callbacks then report status codes through sipCallBack; progress and acceptance launch
 * media, and the bye, cancel, closed and refused handlers stop it first. local_session is shared
 * state: initSessionDescriptor rewrites it, and an answer reuses the port of the offer already
 * stored there. extendedCall is assigned only in makeCall.
 */
package com.prirara.zeo.sip;

import android.content.Context;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.selsafen.utils.RandomUtils;
import com.prirara.zeo.media.Bluetooth;
import com.prirara.zeo.media.MediaStreamHandler;
import com.prirara.zeo.media.RtpPlayer_udp;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.service.DataObject;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.a.d;
import org.zoolu.a.i;
import org.zoolu.b.c.c;
import org.zoolu.b.c.e;
import org.zoolu.b.c.f;
import org.zoolu.b.c.h;
import org.zoolu.b.e.m;
import org.zoolu.c.n;

public class SipInvite extends c implements e {


    Logger log = LoggerFactory.getLogger(SipInvite.class);
    protected f extendedCall = null;
    /**
     * The sip provider.
     */
    org.zoolu.b.g.f sipProvider;

    /**
     * The Registration Client.
     */
    h registrationClient;


    /**
     * User's profile
     */
    org.zoolu.b.a.a toAddress;
    org.zoolu.b.a.a fromAddress;


    String username;
    String password;
    String host;
    String outbound;
    String opcode;
    SipCallBack sipCallBack;
    String local_session;
    boolean isStreamStarted = false;
    Context context = null;
    MediaStreamHandler mediaStreamHandler = null;
    RtpPlayer_udp rtpplayer = null;
    DataObject dataObject;

    public SipInvite(String username, String password, String host, String outbound, String opcode, SipCallBack regisCallBack,Context context) {

        this.username = username;
        this.password = password;
        this.host = host;
        this.outbound = outbound;
        this.opcode = opcode;
        this.sipCallBack = regisCallBack;
        this.context=context;
        org.zoolu.b.a.b def_target = new org.zoolu.b.a.b(host);
        toAddress = new org.zoolu.b.a.a(username + "@" + host);
        fromAddress = new org.zoolu.b.a.a(username + "@" + host);

        // SIP port
        int sip_port = RandomUtils.randomInt(7000, 9000);


        // Creating SIP provider

        sipProvider = new org.zoolu.b.g.f(RandomUtils.randomId(), sip_port);
        sipProvider.a(new org.zoolu.b.a.b(outbound));
        dataObject= DataObject.getDataObjectInstance();
        // The display name is read from the shared DataObject instance once, at construction.
        fromAddress.a=dataObject.getDispname();

        // An offer is built here so that getSessionDescriptor returns a description even before
        // the first call.
        initSessionDescriptor(null);

    }

    /**
     * Appends one media entry to the description held in local_session and stores the result back
     * there, so local_session must already hold a session, which initSessionDescriptor provides.
     * With negotiated null, each codec number from Codecs.getCodecs() is listed with an rtpmap
     * such as "8 NAME/8000" for number 8, user name NAME and rate 8000, and only number 0 gets
     * init(). Otherwise only the negotiated codec is listed and initialised.
     */
    private void addMediaDescriptor(String mediaName, int localRTP, Codecs.Map negotiated) {
        String rtpmap = "rtpmap";
        String fmtp = "fmtp";

        String DTMF_DESCRIPTOR = String.format("%d telephone-event/%d", 101, 8000);
        String DTMF_PARAM = String.format("%d 0-15", 101);
        i sdp_session = new i(local_session);
        Vector<String> formats = new Vector<String>();
        Vector<org.zoolu.a.a> sessrtpmaps = new Vector<org.zoolu.a.a>();
        if (negotiated == null) {
            for (int index : Codecs.getCodecs()) {
                Codec mediaCodec = Codecs.get(index);
                if (index == 0) {
                    mediaCodec.init();
                }
                formats.add(String.valueOf(index));
                String mediaDescriptor = String.format("%d %s/%d", index, mediaCodec.userName(),
                        mediaCodec.samp_rate());
                sessrtpmaps.add(new org.zoolu.a.a(rtpmap, mediaDescriptor));
            }
        } else {
            negotiated.codec.init();
            formats.add(String.valueOf(negotiated.number));
            String mediaDescriptor = String.format("%d %s/%d", negotiated.number, negotiated.codec.userName(), negotiated.codec.samp_rate());
            sessrtpmaps.add(new org.zoolu.a.a(rtpmap, mediaDescriptor));
        }
        // DTMF payload type 101 (telephone-event)
        formats.add("101");
        sessrtpmaps.add(new org.zoolu.a.a(rtpmap, DTMF_DESCRIPTOR));
        sessrtpmaps.add(new org.zoolu.a.a(fmtp, DTMF_PARAM));
        d media = new d(mediaName, localRTP, "RTP/AVP", formats);
        sdp_session.a(new org.zoolu.a.c(media, null, sessrtpmaps));
        local_session = sdp_session.toString();
    }

    /**
     * Turns the remote description into an answer and starts playback. It rebuilds local_session
     * with the codec that Codecs.getCodec picks from the string returned by extendedCall.b() and
     * passes that string to extendedCall.a. It then parses extendedCall.a() again to get the
     * negotiated codec and the local port.
     */
    private void launchMedia() {
        i remote_sdp = new i(extendedCall.b());
        initSessionDescriptor(Codecs.getCodec(remote_sdp));
        extendedCall.a(local_session);
        i local_sdp = new i(extendedCall.a());
        Codecs.Map negotiated = Codecs.getCodec(local_sdp);
        // This is the port of the offer, which initSessionDescriptor keeps.
        int localRTPPort = local_sdp.a("audio").a.b();
        // the remote address is the third field of the connection line
        n tokenizer = new n(remote_sdp.d.toString());
        tokenizer.s();
        tokenizer.s();
        String remoteIpAddr = tokenizer.s();
        // Every media entry is scanned. The port of the last audio entry is used, and the port
        // stays 0 if there is no audio entry.
        Enumeration<org.zoolu.a.c> medias = remote_sdp.g.elements();
        int remoteRTPPort = 0;
        while (medias.hasMoreElements()) {
            org.zoolu.a.c media = medias.nextElement();
            d mediaDescriptor = media.a;
            if (mediaDescriptor.a().equals("audio")) {
                remoteRTPPort = mediaDescriptor.b();
            }
        }
        // onCallProgress, onCallAccepted and acceptIncoming all call launchMedia, so this flag
        // keeps a second player from starting. stopMedia clears the flag for the next call.
        if (!isStreamStarted) {
            isStreamStarted = true;
            rtpplayer = new RtpPlayer_udp(context,localRTPPort, remoteIpAddr, remoteRTPPort, negotiated,0,2);
            rtpplayer.start();
        }
    }

    /**
     * The merged description is computed from the fresh offer before launchMedia runs. The string
     * sent at the end therefore comes from that offer, not from the rebuilt local_session.
     */
    public void acceptIncoming() {
        initSessionDescriptor(null);
        i local_sdp = new i(getSessionDescriptor());
        i remote_sdp = new i(extendedCall.b());
        i sdp_session = org.zoolu.a.e.a(local_sdp, remote_sdp);
        // launchMedia calls initSessionDescriptor again, so local_session is rebuilt, on the same
        // port, before the answer below is sent.
        launchMedia();
        extendedCall.a(sdp_session.toString());
    }

    /**
     * Gets the session descriptor
     */
    public String getSessionDescriptor() {
        return local_session;
    }

    public void hangup() {

        // extendedCall starts null, so calling this before makeCall throws NullPointerException.
        extendedCall.d();
        stopMedia();
    }

    /**
     * Initializes the session descriptor (sdp): an offer (negotiated null) on a random
     * 10000-50000 port, an answer on the port of the current offer.
     */
    public void  initSessionDescriptor(Codecs.Map negotiated) {
        // The port is read before local_session is overwritten below. For example, if the stored
        // offer uses port 23456, the answer is rebuilt on 23456, while a new offer draws a fresh
        // random port.
        int localRTPPort = negotiated == null ? RandomUtils.randomInt(10000, 50000)
                : new i(local_session).a("audio").a.b();

        local_session = new i(username + "@" + host, RandomUtils.randomId()).toString();
        addMediaDescriptor("audio", localRTPPort, negotiated);
}

    /**
     * Checks if a call is being received or established
     */
    public boolean isActiveCall() {

        // Returns false before the first makeCall. Afterwards it is true when b() holds for any of
        // the values 6, 1 or 2.
        return extendedCall != null && (extendedCall.b(6) || extendedCall.b(1)
                || extendedCall.b(2));
    }

    public void makeCall(String number) {

        Bluetooth.init(context);
        org.zoolu.b.a.a contact = new org.zoolu.b.a.a(sipProvider.b(
                this.fromAddress.b.a()));
        org.zoolu.b.a.b remoteUri = new org.zoolu.b.a.b(number,this.host);
        org.zoolu.b.a.a toAddress = new org.zoolu.b.a.a(number + "@" + this.host);
        // Each call gets a new offer on a new random port, which replaces the previous
        // local_session.
        initSessionDescriptor(null);
        org.zoolu.b.f.e inv = org.zoolu.b.f.f.a(sipProvider, remoteUri, toAddress, this.fromAddress, contact, getSessionDescriptor());


        // A new extendedCall replaces any earlier one for every call, with this object passed as
        // its listener.
        extendedCall = new f(sipProvider, this.fromAddress, username, password, this);

        // The parameters are added before extendedCall.a(inv), so they are on the request that is
        // handed over.
        setOpcode(inv);
        extendedCall.a(inv);


    }

    @Override
    public void onCallAccepted(org.zoolu.b.c.a call, String sdp, org.zoolu.b.f.e resp) {
        // The status is reported first, then media is launched, and the superclass handler runs
        // last.
        sipCallBack.callStatusCallback(3027,3015,"Connected");
        launchMedia();
        super.onCallAccepted(call, sdp, resp);
    }

    @Override
    public void onCallBye(org.zoolu.b.c.a call, org.zoolu.b.f.e resp) {
        // Each ending handler stops media before reporting 3026 with 3017, so no player is running
        // when the callback runs.
        stopMedia();
        sipCallBack.callStatusCallback(3026,3017,"bye");

        super.onCallBye(call, resp);
    }

    @Override
    public void onCallCancel(org.zoolu.b.c.a call, org.zoolu.b.f.e resp) {
        stopMedia();
        sipCallBack.callStatusCallback(3026,3017,"Call Cancel");

        super.onCallCancel(call, resp);
    }

    @Override
    public void onCallClosed(org.zoolu.b.c.a call, org.zoolu.b.f.e resp) {
        stopMedia();
        sipCallBack.callStatusCallback(3026,3017,"Call Closed");


        super.onCallClosed(call, resp);
    }

    @Override
    public void onCallProgress(org.zoolu.b.c.a call, org.zoolu.b.f.e resp) {

        sipCallBack.callStatusCallback(3027,3014,"Session in progress");
        // Audio starts at the first progress response. When the call is accepted later, the
        // isStreamStarted flag keeps launchMedia from starting a second player.
        launchMedia();


        super.onCallProgress(call, resp);
    }

    @Override
    public void onCallRefused(org.zoolu.b.c.a call, String reason, org.zoolu.b.f.e resp) {

        stopMedia();

        // Checks run in order and the first substring match wins, so "Reset Limit Exceed" maps to
        // 521. Any unmatched reason maps to 3022. A null reason throws NullPointerException.
        if (reason.contains("Reset")) {

            sipCallBack.callStatusCallback(3026,521,reason);
        } else if (reason.contains("Limit Exceed")) {

            sipCallBack.callStatusCallback(3026,522,reason);
        } else if (reason.contains("Contact Admin")) {

            sipCallBack.callStatusCallback(3026,520,reason);
        } else {
            sipCallBack.callStatusCallback(3026,3022,reason);

        }
        super.onCallRefused(call, reason, resp);
    }

    @Override
    public void onCallRinging(org.zoolu.b.c.a call, org.zoolu.b.f.e resp) {
        // Ringing reports the same pair of codes as progress but starts no media.
        sipCallBack.callStatusCallback(3027,3014,"Ringing");
        super.onCallRinging(call, resp);
    }

    @Override
    public void onNewIncomingCall(org.zoolu.b.c.d listener, f call, org.zoolu.b.a.a callee, org.zoolu.b.a.a caller, String sdp, org.zoolu.b.f.e req) {

    }

    public void rejectIncoming() {
        // Needs extendedCall, which only makeCall assigns.
        extendedCall.c();
    }

    /**
     * Sends the first tone as a SIP INFO dtmf-relay request
     */
    public void sendDTMF(String tones) {
        // Only the first character is sent, so "59" sends the body "Signal=5\r\nDuration=160"
        // once. An empty string throws StringIndexOutOfBoundsException.
        char c = tones.charAt(0);
        org.zoolu.b.d.c call = extendedCall.c;
        org.zoolu.b.f.e info = org.zoolu.b.f.b.a(call, "INFO");
        info.a("application/dtmf-relay", "Signal=" + c + "\r\nDuration=160");
        call.a(info);


    }

    /**
     * Adds the opcode and client parameters to the request
     */
    public void setOpcode(org.zoolu.b.f.e mess) {


        m opcodeParam = new m("opcode", opcode);
        m mparam = new m("mparam", "001:bbxxxx:16");
        m obver = new m("obver", "0");
        m os = new m("os", "android");
        m fd = new m("fd", "true");
        m build = new m("build", "1001");

        // Parameters are added in the order opcode, mparam, obver, os, build and fd. The opcode
        // comes from the constructor and the rest are fixed values.
        mess.a(opcodeParam, false);
        mess.a(mparam, false);
        mess.a(obver, false);
        mess.a(os, false);

        mess.a(build, false);
        mess.a(fd, false);


    }

    /**
     * Shuts down the client
     */
    public void shutdown() {
        sipProvider.a();
    }

    public void stopMedia() {
        // Does nothing when no player exists, so the ending callbacks can call it after hangup
        // without stopping anything twice.
        if (rtpplayer != null) {
            rtpplayer.stop();
            rtpplayer=null;
            isStreamStarted = false;
        }
    }

    public void toggleBluetooth() {
        // Both toggles do nothing while mediaStreamHandler is null.
        if (mediaStreamHandler != null) {
            mediaStreamHandler.toggleBluetooth();
        }
    }

    public void toggleSpeakerMode() {
        if (mediaStreamHandler != null) {
            mediaStreamHandler.toggleSpeakerMode();
        }
    }

}
