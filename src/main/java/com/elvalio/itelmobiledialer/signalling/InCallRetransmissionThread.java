/*
 * Keeps one outgoing SIP message and resends it through SIPProvider.sendPacket until it is
 * acknowledged or the retry limit is passed. push replaces the message, resets the count and
 * starts the thread on first use. onAcknowledged clears the message only when the acknowledged
 * state matches the pushed one. With maxRetries 7, a message is sent at most eight times, about a
 * second apart. After that the call is terminated unless the message was a DISCONNECT, and the
 * thread sleeps until the next push.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread {

    public InCallRetransmissionThread(SIPProvider p) {
        this.pendingMessage = new ByteArray(1400);
        this.sendBuffer = new ByteArray(1400);
        this.retryIntervalMs = 500;
        this.maxRetries = 7;
        this.provider = p;
    }

    /**
     * Interrupting breaks the thread out of wait, and join blocks the caller until run has
     * returned.
     */
    public final void stopRetransmission() {
        this.running = false;
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    public final synchronized void onAcknowledged(com.elvalio.itelmobiledialer.signalling.State messageState) {
        if (this.messageState == messageState) {
            Log.i(ICR, " icr test: got successful message for " + messageState);
            this.pendingMessage.reset();
            // No notify is sent here, so the thread notices the cleared message only after its
            // current one-second wait ends.
            this.sendCount = 0;
        }
    }

    public final synchronized void push(ByteArray message, com.elvalio.itelmobiledialer.signalling.State messageState) {
        this.sendCount = 0;
        this.messageState = messageState;
        Log.i(ICR, " icr pushed message " + message);
        this.pendingMessage.copy(message);
        // started only now, so that its first turn finds the message
        if (!this.isAlive()) {
            running = true;
            this.start();
        }

        synchronized(this) {
            super.notify();
        }
    }

    public final void run() {
        while(this.running) {
            try {
                if(!this.pendingMessage.isEmpty() && this.sendCount <= this.maxRetries) {
                    Log.i(ICR, " icr test: sending message " + this.pendingMessage);
                    synchronized(this) {
                        // Copying under the lock stops push from changing the bytes mid-send.
                        // sendPacket itself runs unlocked, so push and onAcknowledged are not held
                        // up by the network.
                        this.sendBuffer.copy(this.pendingMessage);
                    }
                    this.provider.sendPacket(this.sendBuffer);
                    this.sendCount++;
                    synchronized(this) {
                        double sleepTime = this.retryIntervalMs * Math.pow(2.0D, this.sendCount - 1);
                        Log.i("jdoe", "icr : sendcount " + this.sendCount + " sleep : " + sleepTime);
                        this.wait(1000L);
                    }
                } else {
                    if(this.messageState != com.elvalio.itelmobiledialer.signalling.State.DISCONNECT && this.sendCount > this.maxRetries) {
                        this.provider.terminateCall();
                    }

                    synchronized(this) {
                        // The condition is rechecked under the lock so that a push arriving since
                        // the first check is not missed by waiting.
                        if (this.pendingMessage.isEmpty() || this.sendCount > this.maxRetries) {
                            super.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private static final String ICR = "icr";
    private boolean running;
    private com.elvalio.itelmobiledialer.signalling.State messageState;
    private ByteArray pendingMessage;
    private ByteArray sendBuffer;
    private volatile int sendCount;
    private final int retryIntervalMs;
    private final int maxRetries;
    private SIPProvider provider;
}
