package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;

import com.elvalio.itelmobiledialer.util.CallState;

final class CallStateListener extends PhoneStateListener {
    private CallStateListener(DialerService dialerservice) {
        super();
        service = dialerservice;
    }

    CallStateListener(DialerService dialerservice, byte byte0) {
        this(dialerservice);
    }

    public final void onCallStateChanged(int i, String s) {
        super.onCallStateChanged(i, s);
        if (i == 0) {
            DialerService.gsmCallActive = false;
        } else {
            DialerService.gsmCallActive = true;
        }
        if (i == 2 && service.sipProvider != null && service.sipProvider.callState == CallState._200_OK) {
            service.sipProvider.gsmCallInterrupted = true;
        } else if (i == 0 && service.sipProvider != null && service.sipProvider.callState == CallState._200_OK) {
            service.sipProvider.gsmCallInterrupted = false;
        }
    }

    final DialerService service;
}
