/*
 * Runs a receive loop on its own thread, passing each UDP datagram from the given socket to a
 * ReceivedMediaListener for decoding. The constructor sets the read timeout before start() is
 * called; run() reads until an error or ten idle seconds end the loop, then closes the socket
 * itself.
 */
package com.prirara.zeo.net.dynamicsocket;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.prirara.zeo.media.ReceivedMediaListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DPSocketListener extends Thread {
    Logger log = LoggerFactory.getLogger(DPSocketListener.class);
    private DatagramSocket datagramSocket;
    ReceivedMediaListener receivedMediaListener;

    public DPSocketListener(DatagramSocket datagramSocket,ReceivedMediaListener receivedMediaListener) {
        this.datagramSocket = datagramSocket;
        this.receivedMediaListener = receivedMediaListener;
        try {
            // A receive that waits longer than 10000 ms throws SocketTimeoutException, which run()
            // treats as the end of the stream; if this call fails, receive may block without
            // limit.
            this.datagramSocket.setSoTimeout(10000);
        } catch (Exception e) {
        }
    }

    public void run() {
        // Datagrams longer than 1024 bytes are truncated to fit, and every receive overwrites this
        // one buffer, so the listener must use or copy the bytes before returning.
        byte[] buffer = new byte[1024];
         DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // Receive until the socket fails or times out, then close it.
        while(true){
            try {
                datagramSocket.receive(packet);
                receivedMediaListener.decodeMedia(packet.getData(), packet.getLength());
            } catch (Exception e) {
                // Any exception ends the loop, including one thrown by decodeMedia rather than by
                // receive.
                break;
            }
        }
        try{datagramSocket.close();}catch (Exception e){}
    }
}
