/*
 * Turns broadcast command intents into dialer service actions by checking the extras for one
 * command key at a time in a fixed order. Only the first key found is acted on, so an intent
 * carrying both "startcall" and "rejectcall" only starts a call. Registration-type requests are
 * posted as runnables to the service handler. Call, message, group and audio commands call the
 * service or its SIP provider directly inside onReceive. The extension, group, in-call and DTMF
 * commands require service.stunInfo or service.sipProvider to be set.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class DialerCommandReceiver extends BroadcastReceiver {
    DialerCommandReceiver(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // requesttype values are matched ignoring case; an unknown or null value does nothing.
            if (bundle.containsKey("requesttype")) {
                String requestType = bundle.getString("requesttype");
                if (requestType != null) {
                    if (requestType.equalsIgnoreCase("signup")) {
                        // Posting to the handler runs the request later on the handler's thread
                        // instead of inside onReceive.
                        service.handler.post(service.signupRunnable);
                    } else if (requestType.equalsIgnoreCase("voicecall")) {
                        service.handler.post(service.voiceCallRunnable);
                    } else if (requestType.equalsIgnoreCase("pinverification")) {
                        service.handler.post(service.pinVerificationRunnable);
                    }
                }
            } else if (bundle.containsKey("shownumber")) {
                // shownumber and startcall pass the extra through as given, including null when
                // the stored value is null.
                service.showNumber(bundle.getString("shownumber"));
            } else if (bundle.containsKey("startcall")) {
                service.startCall(bundle.getString("startcall"));
            } else if (bundle.containsKey("callivr")) {
                // Each of these calls is placed only when its configured extension is non-empty,
                // and the ByteArray is passed in its string form.
                if (service.stunInfo.IVR_EXTENSION.length != 0) {
                    service.startCall(service.stunInfo.IVR_EXTENSION.toString());
                }
            } else if (bundle.containsKey("callvoicemail")) {
                if (service.stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                    service.startCall(service.stunInfo.VOICE_MAIL_EXTENSION.toString());
                }
            } else if (bundle.containsKey("callsupport")) {
                if (service.stunInfo.SUPPORT_EXTENSION.length != 0) {
                    service.startCall(service.stunInfo.SUPPORT_EXTENSION.toString());
                }
            } else if (bundle.containsKey("acceptcall")) {
                // Accepting a call reuses startCall with an empty number, the same call that the
                // "from_call" accept action makes.
                service.startCall("");
            } else if (bundle.containsKey("rejectcall")) {
                service.rejectCall();
            } else if (bundle.containsKey("sendsms")) {
                // The numbers come from the "to1" array and the text from "compose". Each
                // recipient gets the same text in a separate sendSms call, and nothing is sent
                // unless the provider is registered.
                String[] numbers = bundle.getStringArray("to1");
                String text = bundle.getString("compose");
                if (service.sipProvider != null && SIPProvider.registered && numbers != null) {
                    for (int i = 0; i < numbers.length; i++) {
                        service.sipProvider.sendSms(numbers[i], text);
                    }

                }
            } else if (bundle.containsKey("startsms")) {
                service.startSms(bundle.getString("startsms"));
            } else if (bundle.containsKey("creategroup")) {
                String[] group = bundle.getStringArray("creategroup");
                // Group command arrays hold two entries, used as the first and second arguments of
                // the provider call.
                service.sipProvider.createGroup(group[0], group[1]);
            } else if (bundle.containsKey("startims")) {
                service.startIms(bundle.getString("startims"));
            } else if (bundle.containsKey("outgoingmessage")) {
                String[] message = bundle.getStringArray("outgoingmessage");
                // Element 0 must be non-null and non-empty before anything is sent; the boolean
                // marks a group message.
                if (message != null && message[0] != null && message[0].length() != 0) {
                    service.sipProvider.sendMessage(message[0], message[1], false);
                }
            } else if (bundle.containsKey("outgoinggroupmessage")) {
                String[] message = bundle.getStringArray("outgoinggroupmessage");
                if (message != null && message[0] != null && message[0].length() != 0) {
                    service.sipProvider.sendMessage(message[0], message[1], true);
                }
            } else if (bundle.containsKey("changegroupname")) {
                String[] group = bundle.getStringArray("changegroupname");
                if (group != null && group[0] != null && group[0].length() != 0) {
                    service.sipProvider.changeGroupName(group[0], group[1]);
                }
            } else if (bundle.containsKey("addgroupmember")) {
                String[] group = bundle.getStringArray("addgroupmember");
                if (group != null && group[0] != null && group[0].length() != 0) {
                    service.sipProvider.addGroupMember(group[0], group[1]);
                }
            } else if (bundle.containsKey("removegroupmember")) {
                String[] group = bundle.getStringArray("removegroupmember");
                if (group != null && group[0] != null && group[0].length() != 0) {
                    service.sipProvider.removeGroupMember(group[0], group[1]);
                }
            } else if (bundle.containsKey("leavegroup")) {
                // Leaving a group removes the device's own number from it.
                service.sipProvider.removeGroupMember(bundle.getString("leavegroup"), service.getOwnNumber());
            } else if (bundle.containsKey("changestatus")) {
                if (service.sipProvider != null && SIPProvider.registered) {
                    // A status change is queued only while the provider is registered.
                    service.handler.post(service.statusChangeRunnable);
                }
            } else if (bundle.containsKey("get_rate_duration")) {
                String number = bundle.getString("get_rate_duration");
                if (number != null) {
                    service.requestRateDuration(number);
                }
            } else if (bundle.containsKey("from_call")) {
                // from_call carries an in-call action name that is compared case-sensitively;
                // unknown names do nothing.
                String action = bundle.getString("from_call");
                if ("accept".equals(action)) {
                    service.startCall("");
                } else if ("reject".equals(action)) {
                    service.rejectCall();
                } else if ("start_bluetooth".equals(action)) {
                    // Bluetooth SCO and the speakerphone are switched on the provider's media
                    // receiver, and mute on its media sender.
                    service.sipProvider.mediaDataReceiver.enableBluetoothSco();
                } else if ("stop_bluetooth".equals(action)) {
                    service.sipProvider.mediaDataReceiver.disableBluetoothSco();
                } else if ("start_speaker".equals(action)) {
                    service.sipProvider.mediaDataReceiver.enableSpeakerphone();
                } else if ("stop_speaker".equals(action)) {
                    service.sipProvider.mediaDataReceiver.disableSpeakerphone();
                } else if ("start_mute".equals(action)) {
                    service.sipProvider.mediaDataSender.startMute();
                } else if ("stop_mute".equals(action)) {
                    service.sipProvider.mediaDataSender.stopMute();
                } else if ("start_sound".equals(action)) {
                    MediaDataReceiver receiver = service.sipProvider.mediaDataReceiver;
                } else if ("stop_sound".equals(action)) {
                    MediaDataReceiver receiver = service.sipProvider.mediaDataReceiver;
                }
            } else if (bundle.containsKey("send_dtmf")) {
                // Only the first character of the string is sent as the DTMF digit.
                service.sipProvider.mediaDataSender.sendDtmf(bundle.getString("send_dtmf").charAt(0));
            } else if (bundle.containsKey("restart_sip_provider")) {
                // Restart and registration requests call the service directly rather than going
                // through the handler.
                service.restartSipProvider();
            } else if (bundle.containsKey("start_registration")) {
                service.startRegistration();
            }
        }
    }

    final DialerService service;
}
