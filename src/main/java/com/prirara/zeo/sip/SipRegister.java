/*
 * Registers a user at a host through an outbound address and reports every outcome through
 * registrationCallback. The constructor builds the provider on a random port and creates the
 * registration client with this object as listener and the opcode attached. start calls the
 * client's a(), and the two listener methods map the outcomes to codes. shutdown and unregister
 * clear isRegisterActive; after that, failures are dropped but successes are still reported.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.selsafen.utils.RandomUtils;

import org.zoolu.b.c.h;
import org.zoolu.b.c.i;
import org.zoolu.b.g.f;

public class SipRegister implements i {


    Logger log = LoggerFactory.getLogger(SipRegister.class);
    f sipProvider;
    h registrationClient;
    /**
     * Starts true and is only ever set false, so once this object is shut down or unregistered it
     * reports no further failures.
     */
    boolean isRegisterActive = true;
    String username;
    String password;
    String host;
    String outbound;
    String opcode;
    SipCallBack sipCallBack;

    public SipRegister(String username, String password, String host, String outbound, String opcode, SipCallBack regisCallBack) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.outbound = outbound;
        this.opcode = opcode;
        this.sipCallBack = regisCallBack;


        // SIP registrar server
        org.zoolu.b.a.b def_target = new org.zoolu.b.a.b(host);

        // user's AOR
        org.zoolu.b.a.a from_url = new org.zoolu.b.a.a(username + "@" + host);


        org.zoolu.b.a.a contact_url = new org.zoolu.b.a.a(username + "@" + host);


        // SIP port
        int sip_port = RandomUtils.randomInt(2000, 2999);

        //SipProvider
        sipProvider = new org.zoolu.b.g.f(RandomUtils.randomId(), sip_port);
        sipProvider.a(new org.zoolu.b.a.b(outbound));

        // Creating the registration client that trys periodically to renew the registration
        registrationClient = new h(sipProvider, def_target, from_url, contact_url, username, password, this);
        // The opcode is set on the client after it is built, before start is called.
        registrationClient.u = opcode;
    }


    @Override
    public void onRegistrationFailure(h client, org.zoolu.b.a.a from_url, org.zoolu.b.a.a contact_url, String reason) {
        if (!isRegisterActive) {
            return;
        }
        // Checks run in order and the first substring match wins. For example, "408 Request
        // Timeout" matches none of the codes 403, 404, 520, 521 or 522, then matches "Timeout" and
        // gives 3012. A reason holding both "404" and "500" gives 3011. Any unmatched reason maps
        // to 3021.
        if (reason.contains("403") || reason.contains("404")) {


            sipCallBack.registrationCallback(3011, reason);
        } else if (reason.contains("520")) {

            sipCallBack.registrationCallback(520, reason);
        } else if (reason.contains("521")) {

            sipCallBack.registrationCallback(521, reason);


        } else if (reason.contains("522")) {

            sipCallBack.registrationCallback(522, reason);
        } else if (reason.contains("487") || reason.contains("Timeout") || reason.contains("timeout")) {

            sipCallBack.registrationCallback(3012, reason);

        } else if (reason.contains("500")) {

            sipCallBack.registrationCallback(3020, reason);

        } else {
            sipCallBack.registrationCallback(3021, reason);
        }


    }


    @Override
    public void onRegistrationSuccess(h client, org.zoolu.b.a.a from_url, org.zoolu.b.a.a contact_url, String result) {
        // There is no isRegisterActive check here, so a success is reported even after shutdown or
        // unregister.
        sipCallBack.registrationCallback(3010, result);
    }


    /**
     * Shuts down the client
     */
    public void shutdown() {
        // The flag is cleared before the provider's a() is called, so any failure reported from
        // then on is ignored.
        isRegisterActive = false;
        sipProvider.a();

    }

    /**
     * Registers
     */
    public void start() {
        registrationClient.a();
    }

    public void unregister() {
        // The flag is cleared first, so failures reported after q is cleared and a(0) is called
        // are dropped.
        isRegisterActive = false;
        registrationClient.q = false;
        registrationClient.a(0);
    }

}
