/*
 * Lists the four dialer types; the enum carries no fields or behaviour.
 */
package com.elvalio.itelmobiledialer.signalling;

public enum DialerType {
    EXPRESS_GOLD,
    EXPRESS_PLATINUM,
    PLUS_GOLD,
    PLUS_PLATINUM
}
