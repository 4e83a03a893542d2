/*
 * Intercepts outgoing cellular calls when dialer integration is on, cancelling the native call and
 * showing the number in the app's own outgoing-call dialogue instead.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

final class OutgoingCallReceiver extends BroadcastReceiver {
    OutgoingCallReceiver(DialerService service) {
        super();
        this.service = service;
    }

    public final void onReceive(Context context, Intent intent) {
        // A missing preference counts as integrate_native_yes, so integration is on by default.
        if (service.preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes) {
            if (!DialerService.bypassNextOutgoingCall && DialerService.interceptOutgoingCalls) {
                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Null result data cancels the native outgoing call.
                setResultData(null);
                Intent dialogueIntent = new Intent(context, OutgoingCallDialogue.class);
                dialogueIntent.putExtra("phonenumber", number);
                service.showNumber(number);
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                dialogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(dialogueIntent);
                return;
            } else {
                // The bypass flag is one-shot: it is cleared whenever interception is skipped,
                // including when interception is turned off.
                DialerService.bypassNextOutgoingCall = false;
                return;
            }
        } else {
            return;
        }
    }

    final DialerService service;
}
