package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class DialerCommandReceiver extends BroadcastReceiver {
    DialerCommandReceiver(DialerService dialerservice) {
        super();
        service = dialerservice;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("requesttype")) {
                String s = bundle.getString("requesttype");
                if (s != null) {
                    if (s.equalsIgnoreCase("signup")) {
                        service.handler.post(service.signupRunnable);
                    } else if (s.equalsIgnoreCase("voicecall")) {
                        service.handler.post(service.voiceCallRunnable);
                    } else if (s.equalsIgnoreCase("pinverification")) {
                        service.handler.post(service.pinVerificationRunnable);
                    }
                }
            } else if (bundle.containsKey("shownumber")) {
                String s1 = bundle.getString("shownumber");
                service.showNumber(s1);
            } else if (bundle.containsKey("startcall")) {
                String s2 = bundle.getString("startcall");
                service.startCall(s2);
            } else if (bundle.containsKey("callivr")) {
                if (service.stunInfo.IVR_EXTENSION.length != 0) {
                    String s3 = service.stunInfo.IVR_EXTENSION.toString();
                    service.startCall(s3);
                }
            } else if (bundle.containsKey("callvoicemail")) {
                if (service.stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                    String s4 = service.stunInfo.VOICE_MAIL_EXTENSION.toString();
                    service.startCall(s4);
                }
            } else if (bundle.containsKey("callsupport")) {
                if (service.stunInfo.SUPPORT_EXTENSION.length != 0) {
                    String s5 = service.stunInfo.SUPPORT_EXTENSION.toString();
                    service.startCall(s5);
                }
            } else if (bundle.containsKey("acceptcall")) {
                service.startCall("");
            } else if (bundle.containsKey("rejectcall")) {
                service.rejectCall();
            } else if (bundle.containsKey("sendsms")) {
                String as[] = bundle.getStringArray("to1");
                String s6 = bundle.getString("compose");
                if (service.sipProvider != null && SIPProvider.registered && as != null) {
                    for (int i = 0; i < as.length; i++) {
                        service.sipProvider.sendSms(as[i], s6);
                    }

                }
            } else if (bundle.containsKey("startsms")) {
                String s7 = bundle.getString("startsms");
                service.startSms(s7);
            } else if (bundle.containsKey("creategroup")) {
                String as1[] = bundle.getStringArray("creategroup");
                service.sipProvider.createGroup(as1[0], as1[1]);
            } else if (bundle.containsKey("startims")) {
                String s8 = bundle.getString("startims");
                service.startIms(s8);
            } else if (bundle.containsKey("outgoingmessage")) {
                String as2[] = bundle.getStringArray("outgoingmessage");
                if (as2 != null && as2[0] != null && as2[0].length() != 0) {
                    service.sipProvider.sendMessage(as2[0], as2[1], false);
                }
            } else if (bundle.containsKey("outgoinggroupmessage")) {
                String as3[] = bundle.getStringArray("outgoinggroupmessage");
                if (as3 != null && as3[0] != null && as3[0].length() != 0) {
                    service.sipProvider.sendMessage(as3[0], as3[1], true);
                }
            } else if (bundle.containsKey("changegroupname")) {
                String as4[] = bundle.getStringArray("changegroupname");
                if (as4 != null && as4[0] != null && as4[0].length() != 0) {
                    service.sipProvider.changeGroupName(as4[0], as4[1]);
                }
            } else if (bundle.containsKey("addgroupmember")) {
                String as5[] = bundle.getStringArray("addgroupmember");
                if (as5 != null && as5[0] != null && as5[0].length() != 0) {
                    service.sipProvider.addGroupMember(as5[0], as5[1]);
                }
            } else if (bundle.containsKey("removegroupmember")) {
                String as6[] = bundle.getStringArray("removegroupmember");
                if (as6 != null && as6[0] != null && as6[0].length() != 0) {
                    service.sipProvider.removeGroupMember(as6[0], as6[1]);
                }
            } else if (bundle.containsKey("leavegroup")) {
                String s9 = bundle.getString("leavegroup");
                service.sipProvider.removeGroupMember(s9, service.getOwnNumber());
            } else if (bundle.containsKey("changestatus")) {
                if (service.sipProvider != null && SIPProvider.registered) {
                    service.handler.post(service.statusChangeRunnable);
                }
            } else if (bundle.containsKey("get_rate_duration")) {
                String s10 = bundle.getString("get_rate_duration");
                if (s10 != null) {
                    service.requestRateDuration(s10);
                }
            } else if (bundle.containsKey("from_call")) {
                String s11 = bundle.getString("from_call");
                if ("accept".equals(s11)) {
                    service.startCall("");
                } else if ("reject".equals(s11)) {
                    service.rejectCall();
                } else if ("start_bluetooth".equals(s11)) {
                    service.sipProvider.mediaDataReceiver.enableBluetoothSco();
                } else if ("stop_bluetooth".equals(s11)) {
                    service.sipProvider.mediaDataReceiver.disableBluetoothSco();
                } else if ("start_speaker".equals(s11)) {
                    service.sipProvider.mediaDataReceiver.enableSpeakerphone();
                } else if ("stop_speaker".equals(s11)) {
                    service.sipProvider.mediaDataReceiver.disableSpeakerphone();
                } else if ("start_mute".equals(s11)) {
                    service.sipProvider.mediaDataSender.startMute();
                } else if ("stop_mute".equals(s11)) {
                    service.sipProvider.mediaDataSender.stopMute();
                } else if ("start_sound".equals(s11)) {
                    MediaDataReceiver receiver = service.sipProvider.mediaDataReceiver;
                } else if ("stop_sound".equals(s11)) {
                    MediaDataReceiver receiver = service.sipProvider.mediaDataReceiver;
                }
            } else if (bundle.containsKey("send_dtmf")) {
                String s12 = bundle.getString("send_dtmf");
                service.sipProvider.mediaDataSender.sendDtmf(s12.charAt(0));
            } else if (bundle.containsKey("restart_sip_provider")) {
                service.restartSipProvider();
            } else if (bundle.containsKey("start_registration")) {
                service.startRegistration();
            }
        }
    }

    final DialerService service;
}
