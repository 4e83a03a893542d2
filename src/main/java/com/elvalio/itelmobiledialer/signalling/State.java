package com.elvalio.itelmobiledialer.signalling;

/** What InCallRetransmissionThread repeats until it is answered. */
public enum State {
    INVITE,
    ACCEPT,
    DISCONNECT
}
