/*
 * Sends one pending message once the SIP provider has registered, polling the static registered
 * flag every 100 ms on the thread that runs it; the recipient, text and group flag are read from
 * the service only at send time.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class DialerStartupWaiter implements Runnable {
    DialerStartupWaiter(DialerService service) {
        this.service = service;
    }

    public final void run() {
        // Wait until the SIP provider is registered
        do {
            if (SIPProvider.registered) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
        service.sipProvider.sendMessage(service.pendingMessageTo, service.pendingMessageText, service.pendingMessageIsGroup);
    }

    final DialerService service;
}
