/*
 * Five call phases: IDLE plus four named after SIP requests and responses.
 */
package com.elvalio.itelmobiledialer.util;

public enum CallState {
    IDLE,
    _INVITE,
    _180_RINGING,
    _INCOMING_INVITE,
    _200_OK
}
