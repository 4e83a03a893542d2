/*
 * Receives SIP datagrams in a loop while the provider's sipReceiving flag is set, and hands each
 * one to SIPProvider.handleIncomingPacket on this thread.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class SipReceiveThread extends Thread {

    SipReceiveThread(SIPProvider provider) {
        super();
        this.provider = provider;
    }

    public final void run() {
        ByteArray packetPayLoad = new ByteArray(1400);
        // The packet writes straight into the ByteArray's backing array, so each handler call must
        // be done with the bytes before the next receive overwrites them.
        DatagramPacket incomingPacket = new DatagramPacket(packetPayLoad.arr, 1400);
        for (; provider.sipReceiving; ) {
            packetPayLoad.reset();
            try {
                long receiveTime = System.currentTimeMillis();
                // receive shrinks the packet length to the last datagram's size, so it is restored
                // to 1400 before each call; longer datagrams are cut to 1400 bytes.
                incomingPacket.setLength(1400);
                provider.sipSocket.receive(incomingPacket);
                packetPayLoad.length = incomingPacket.getLength();
                Log.i("MobileDialer", "SipRecvThread.run socket.receive: " + incomingPacket.getLength());
                provider.handleIncomingPacket(packetPayLoad, incomingPacket.getSocketAddress());
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    final SIPProvider provider;
}
