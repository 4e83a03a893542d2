/*
 * Mirrors the phone's cellular call state into the dialer service: any state other than idle marks
 * a GSM call as active in a static flag shared through DialerService.
 */
package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.util.CallState;

final class CallStateListener extends PhoneStateListener {
    CallStateListener(DialerService service) {
        super();
        this.service = service;
    }

    public final void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            DialerService.gsmCallActive = false;
        } else {
            DialerService.gsmCallActive = true;
        }
        // Going off-hook while the SIP call is in state _200_OK flags that call as interrupted,
        // and returning to idle in that state clears the flag; ringing changes neither.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && service.sipProvider != null && service.sipProvider.callState == CallState._200_OK) {
            service.sipProvider.gsmCallInterrupted = true;
        } else if (state == TelephonyManager.CALL_STATE_IDLE && service.sipProvider != null && service.sipProvider.callState == CallState._200_OK) {
            service.sipProvider.gsmCallInterrupted = false;
        }
    }

    final DialerService service;
}
