/*
 * Sends one MESSAGE request to a number at a host and turns the transaction's outcome into a
 * single udpFetchCallback call. The constructor opens a provider on a random local port. send
 * builds the request, adds fixed client parameters and starts a transaction with this object as
 * its listener. The onTrans handlers then report success with the returned values, or failure or
 * timeout with every value null.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.selsafen.utils.RandomUtils;

import org.zoolu.b.a.a;
import org.zoolu.b.e.ac;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;

/**
 * Sends one MESSAGE request and reports the outcome only through udpFetchCallback.
 */
public class SipFetch implements i {

    Logger log = LoggerFactory.getLogger(SipFetch.class);
    f sipProvider;
    a fromAddress = new a("opcode@voip.example");
    SipCallBack sipCallBack;
    String opcode;
    String fetchHost;


    public SipFetch( SipCallBack regisCallBack) {

        this.sipCallBack=regisCallBack;

        // SIP port
        int sip_port = RandomUtils.randomInt(4000, 4999);


        // Creating SIP provider

        sipProvider=new f(RandomUtils.randomId(), sip_port);

    }





    @Override
    public void onTransFailureResponse(h transaction, e response) {

        // Every failure response maps to 3001, whatever its code, and nothing from the response is
        // passed on.
        sipCallBack.udpFetchCallback(3001,null,null,null,null,null,null,null);



    }

    /**
     * Provisional responses are ignored, so the callback is called only from the success, failure
     * and timeout handlers.
     */
    @Override
    public void onTransProvisionalResponse(h transaction, e response) {

    }

    @Override
    public void onTransSuccessResponse(h transaction, e response) {

        // Each value comes from the response field with the same short name, looked up with
        // e(name) and read as a string with e().
        String outbound = response.e("out").e();
        String balance = response.e("bal").e();
        String sipHost  = response.e("si").e();
        String header  = response.e("hd").e();
        String footer  = response.e("ft").e();
        String delayParam = response.e("dp").e();
        // ptime may be left out of the answer; it is then passed on as null.
        m ptimeHeader = response.e("ptime");
        String ptime = ptimeHeader == null ? null : ptimeHeader.e();

        sipCallBack.udpFetchCallback(3000,outbound,balance,sipHost,header,footer,delayParam,ptime);

    }

    @Override
    public void onTransTimeout(h transaction) {
        sipCallBack.udpFetchCallback(3002,null,null,null,null,null,null,null);

    }

    /**
     * A new call id is taken from the provider on each send, so each request carries its own id;
     * number becomes the user part and host the host part of the target URI.
     */
    public void send(String host,String number) {

        a toAddress = new a(new org.zoolu.b.a.b(number, host));
        org.zoolu.b.a.b remoteUri = toAddress.b;
        String callId = sipProvider.f();
        e req = org.zoolu.b.f.f.a(sipProvider, "MESSAGE", remoteUri, toAddress, fromAddress, null, callId,
                f.e(), null);


        req.a(new ac("OPCODE"));

        req.a("text/plain","opcode");
        req.a(new m("mparam","001:bbxxxx:16"),false);

        req.a(new m("obver","out0"),false);
        req.a(new m("os","android"),false);
        req.a(new m("build","1000"),false);

        // This object is passed as the i listener, so its onTrans methods above handle the
        // outcome; a() starts the transaction.
        h tc = new h(sipProvider, req, this);
        tc.a();
    }




    /** Shuts down the client */
    public void shutdown() {
        sipProvider.a();
    }
}
