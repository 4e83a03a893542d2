/*
 * Speaks a SIP-like text protocol with one switch over UDP and runs one call at a time. All
 * network work runs in submission order on a single-thread executor. The sockets are opened there
 * first, and a SipReceiveThread hands incoming packets to handleIncomingPacket. That method routes
 * responses by the method in their CSeq and requests by their start line. callState moves from
 * IDLE to _INVITE or _INCOMING_INVITE, then to _180_RINGING, then to _200_OK, and endCall()
 * returns it to IDLE. Messages that must be answered (INVITE, the 200 OK to an INVITE, and one
 * BYE) are repeated by InCallRetransmissionThread until the matching reply calls onAcknowledged.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.media.MediaDataSender;
import com.elvalio.itelmobiledialer.media.RingtonePlayer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SIP-style signalling with the switch: text requests and responses over UDP.
 * Everything is sent from a thread of its own, never from the caller's.
 */
public final class SIPProvider {

    /**
     * Static and replaced by each constructor, so it always holds the settings of the newest
     * provider; MediaDataSender reads it through getConfig().
     */
    private static StunInfo config;
    /**
     * Set when a REGISTER gets 200 and cleared by shutdown().
     */
    public static volatile boolean registered;
    public static volatile boolean gsmCallInterrupted;
    public static long playedPayloadBytes;

    /**
     * Read and written by the receive thread, the sending thread and callers, hence volatile.
     */
    public volatile CallState callState = CallState.IDLE;
    public volatile boolean playingRingback;
    /**
     * These stay null until open() has run on the sending thread.
     */
    public DatagramSocket sipSocket, mediaSocket;
    public volatile boolean sipReceiving;
    public MediaDataReceiver mediaDataReceiver;
    public MediaDataSender mediaDataSender;

    private final DialerService service;
    /**
     * One thread means sends go out in submission order, and the queued open() always runs before
     * them.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final InCallRetransmissionThread retransmission;
    private final RingtonePlayer ringtonePlayer;
    private final Random random = new Random();
    /**
     * Shared by every request this provider sends, so it rises across calls, registrations and
     * messages.
     */
    private int cseq;
    /**
     * Responses and requests whose Call-ID differs from callId are not treated as part of the
     * current call.
     */
    private String callId = "", remoteNumber;
    /**
     * The INVITE is kept so that 180, 200 and 486 responses can echo its headers.
     */
    private Map<String, String> incomingInvite;
    private SocketAddress remoteMedia;

    public SIPProvider(DialerService service) {
        this.service = service;
        config = service.stunInfo;
        mediaDataReceiver = new MediaDataReceiver(this);
        mediaDataSender = new MediaDataSender(this);
        retransmission = new InCallRetransmissionThread(this);
        ringtonePlayer = new RingtonePlayer(service);
        // Queued before register() below, so the REGISTER is sent only after the sockets exist.
        sender.execute(new Runnable() {
            public void run() {
                open();
            }
        });
        register();
    }

    public static StunInfo getConfig() {
        return config;
    }

    public final Context getContext() {
        return service;
    }

    private void open() {
        try {
            sipSocket = new DatagramSocket();
            // Connecting makes each send go to the switch without an address and limits receives
            // to packets from the switch.
            sipSocket.connect(new InetSocketAddress(config.SWITCH_IP.toString(), config.SWITCH_PORT));
            mediaSocket = new DatagramSocket();
            // lets ReceiverThread see ringback and pauses between calls
            mediaSocket.setSoTimeout(500);
            sipReceiving = true;
            new SipReceiveThread(this).start();
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot open sockets", e);
        }
    }

    public final void shutdown() {
        if (callState != CallState.IDLE) {
            terminateCall();
        }
        registered = false;
        DialerService.interceptOutgoingCalls = false;
        retransmission.stopRetransmission();
        mediaDataSender.stop();
        mediaDataReceiver.shutdown();
        // The close is queued behind any pending sends so they still go out; after shutdown() the
        // executor accepts no new tasks.
        sender.execute(new Runnable() {
            public void run() {
                sipReceiving = false;
                if (sipSocket != null) {
                    sipSocket.close();
                    mediaSocket.close();
                }
            }
        });
        sender.shutdown();
    }

    public final void sendPacket(ByteArray packet) {
        try {
            sipSocket.send(new DatagramPacket(packet.arr, packet.length));
        } catch (Exception e) {
            Log.w("SIPProvider", "send failed: " + e);
        }
    }

    private void send(String message) {
        final ByteArray packet = toPacket(message);
        // Once shut down, messages are dropped silently instead of being rejected by the executor.
        if (!sender.isShutdown()) {
            sender.execute(new Runnable() {
                public void run() {
                    sendPacket(packet);
                }
            });
        }
    }

    private static ByteArray toPacket(String message) {
        ByteArray packet = new ByteArray(0);
        packet.set(message);
        return packet;
    }

    private String newCallId() {
        return Long.toHexString(random.nextLong());
    }

    /**
     * With own number "100", request("REGISTER","100",id,null,3600,"") gives "REGISTER sip:100
     * SIP/2.0", From: 100, To: 100, Call-ID, "CSeq: n REGISTER", Expires: 3600 and Content-Length:
     * 0. A null kind leaves out X-Kind, and a negative expires leaves out Expires.
     */
    private String request(String method, String target, String id, String kind, int expires, String body) {
        StringBuilder b = new StringBuilder(method).append(" sip:").append(target).append(" SIP/2.0\r\n");
        b.append("From: ").append(service.getOwnNumber()).append("\r\nTo: ").append(target);
        b.append("\r\nCall-ID: ").append(id).append("\r\nCSeq: ").append(++cseq).append(' ').append(method);
        if (kind != null) {
            b.append("\r\nX-Kind: ").append(kind);
        }
        if (expires >= 0) {
            b.append("\r\nExpires: ").append(expires);
        }
        return withBody(b, body);
    }

    /**
     * Copies the request's From, To, Call-ID, CSeq and X-Kind, so the peer can match the reply and
     * read its method from CSeq.
     */
    private static String response(Map<String, String> request, int code, String reason, String body) {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason);
        for (String name : new String[] { "From", "To", "Call-ID", "CSeq", "X-Kind" }) {
            if (request.containsKey(name)) {
                b.append("\r\n").append(name).append(": ").append(request.get(name));
            }
        }
        return withBody(b, body);
    }

    private static String withBody(StringBuilder b, String body) {
        // Content-Length counts what ByteArray makes of the body, the same conversion the packet
        // itself goes through.
        b.append("\r\nContent-Length: ").append(toPacket(body).length).append("\r\n\r\n");
        return b.append(body).toString();
    }

    /**
     * The body is everything after the first blank line, or "" when there is none. The first line
     * is stored as "start". Each header is split at its first colon and trimmed, so "CSeq: 3
     * INVITE" maps "CSeq" to "3 INVITE". A later header with the same name replaces an earlier
     * one, and lines without a name before a colon are skipped.
     */
    static Map<String, String> parse(String text) {
        Map<String, String> message = new HashMap<String, String>();
        int end = text.indexOf("\r\n\r\n");
        message.put("body", end < 0 ? "" : text.substring(end + 4));
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
        message.put("start", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                message.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return message;
    }

    private String sdp() {
        // Because the SIP socket is connected, its local address is the interface used to reach
        // the switch.
        String ip = sipSocket.getLocalAddress().getHostAddress();
        // Offers payload 18 (G.729) and 101 (telephone events) at the local media port.
        return "v=0\r\nc=IN IP4 " + ip + "\r\nm=audio " + mediaSocket.getLocalPort() + " RTP/AVP 18 101\r\n";
    }

    /**
     * Keeps the last c= and m= lines it finds; with no c= line the result is null, and with no m=
     * line the port is 0.
     */
    static SocketAddress parseSdp(String sdp) {
        String ip = null;
        int port = 0;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                ip = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                port = Integer.parseInt(line.split(" ")[1]);
            }
        }
        return ip == null ? null : new InetSocketAddress(ip, port);
    }

    public final void handleIncomingPacket(ByteArray packet, SocketAddress from) {
        Map<String, String> message = parse(packet.toString());
        // Splitting into at most three parts keeps "SIP/2.0 180 Ringing" as version, code and
        // reason; a start line with fewer parts, or a message without CSeq, is dropped.
        String[] start = message.get("start").split(" ", 3);
        if (start.length < 3 || !message.containsKey("CSeq")) {
            return;
        }
        if (start[0].equals("SIP/2.0")) {
            String[] cseqLine = message.get("CSeq").split(" ");
            // The method is the last word of CSeq, so "2 INVITE" routes to the INVITE handling.
            handleResponse(Integer.parseInt(start[1]), cseqLine[cseqLine.length - 1], message);
        } else {
            handleRequest(start[0], message);
        }
    }

    private void handleResponse(int code, String method, Map<String, String> message) {
        if (method.equals("REGISTER")) {
            if (code == 200) {
                registered = true;
                DialerService.interceptOutgoingCalls = true;
            }
        } else if (method.equals("MESSAGE")) {
            // Every MESSAGE reply goes to the service with its echoed X-Kind, its To number and
            // its body.
            service.onMessageResult(message.get("X-Kind"), code, message.get("To"), message.get("body"));
        } else if (callId.equals(message.get("Call-ID"))) {
            if (method.equals("BYE")) {
                retransmission.onAcknowledged(State.DISCONNECT);
            } else if (method.equals("INVITE") && code >= 180 && callState != CallState.IDLE) {
                retransmission.onAcknowledged(State.INVITE);
                if (code == 200) {
                    // Every 200 is ACKed, including repeats, but media starts only on the first
                    // one.
                    send(request("ACK", remoteNumber, callId, null, -1, ""));
                    if (callState != CallState._200_OK) {
                        remoteMedia = parseSdp(message.get("body"));
                        startMedia();
                    }
                } else if (code < 200 && !playingRingback) {
                    callState = CallState._180_RINGING;
                    playingRingback = true;
                    mediaDataReceiver.reloadSettings();
                } else if (code >= 300) {
                    endCall();
                }
            }
        }
    }

    private void handleRequest(String method, Map<String, String> message) {
        String from = message.get("From");
        String id = message.get("Call-ID");
        String body = message.get("body");
        boolean thisCall = callId.equals(id);
        if (method.equals("INVITE")) {
            // Only an idle provider takes a new INVITE. A repeat of the current INVITE gets
            // another 180 without ringing again, and a different call while busy gets 486.
            if (callState == CallState.IDLE) {
                callId = id;
                remoteNumber = from;
                incomingInvite = message;
                remoteMedia = parseSdp(body);
                callState = CallState._INCOMING_INVITE;
                ringtonePlayer.startRinging();
                CallNotifier.getInstance(service).showIncomingCallNotification(from,
                        service.getString(R.string.incoming_call));
            } else if (!thisCall) {
                send(response(message, 486, "Busy Here", ""));
                return;
            }
            send(response(message, 180, "Ringing", ""));
            return;
        }
        if (method.equals("ACK") && thisCall) {
            // The ACK confirms the 200 OK sent by acceptCall(), which stops its repetition.
            retransmission.onAcknowledged(State.ACCEPT);
        } else if (method.equals("BYE") && thisCall) {
            endCall();
        } else if (method.equals("CANCEL") && thisCall && callState == CallState._INCOMING_INVITE) {
            endCall();
            CallNotifier.getInstance(service).showMissedCallNotification(from);
        } else if (method.equals("MESSAGE")) {
            CallNotifier.getInstance(service).showIncomingCallNotification(from, body);
        } else if (method.equals("SUBSCRIBE")) {
            service.presenceManager.onSubscribe(from, Integer.parseInt(message.get("Expires")));
        } else if (method.equals("NOTIFY")) {
            service.presenceManager.onNotify(from, body);
        }
        // Every other request, including ones that match nothing, gets 200 OK; an ACK is never
        // answered.
        if (!method.equals("ACK")) {
            send(response(message, 200, "OK", ""));
        }
    }

    private void startMedia() {
        callState = CallState._200_OK;
        // When ringback is already playing, the receiver is already set up for this call.
        if (!playingRingback) {
            mediaDataReceiver.reloadSettings();
        }
        playingRingback = false;
        mediaDataSender.start(remoteMedia);
    }

    /**
     * Cleans up locally and sends nothing. The ringtone and notification are cleared only for an
     * incoming call that was never answered.
     */
    private void endCall() {
        if (callState == CallState._INCOMING_INVITE) {
            ringtonePlayer.finishRinging(false);
            CallNotifier.getInstance(service).cancelCallNotification();
        }
        playingRingback = false;
        mediaDataSender.stop();
        mediaDataReceiver.stopMedia();
        callState = CallState.IDLE;
    }

    public final void register() {
        String own = service.getOwnNumber();
        // No REGISTER is sent until a username is stored; a successful PIN stores it and calls
        // this again.
        if (own.length() > 0) {
            send(request("REGISTER", own, newCallId(), null, 3600, ""));
        }
    }

    public final void call(String number) {
        // Ignored during any call, or when the number is empty.
        if (callState != CallState.IDLE || number.length() == 0) {
            return;
        }
        callId = newCallId();
        remoteNumber = number;
        callState = CallState._INVITE;
        final String id = callId;
        // The SDP needs the sockets, so the INVITE is made on the sending thread
        sender.execute(new Runnable() {
            public void run() {
                // If the call ended or was replaced before this task ran, the callId or state
                // check fails and no INVITE is sent.
                if (id.equals(callId) && callState == CallState._INVITE) {
                    retransmission.push(toPacket(request("INVITE", number, id, null, -1, sdp())), State.INVITE);
                }
            }
        });
    }

    public final void acceptCall() {
        if (callState != CallState._INCOMING_INVITE) {
            return;
        }
        ringtonePlayer.finishRinging(true);
        CallNotifier.getInstance(service).cancelCallNotification();
        // The 200 OK is repeated until the caller's ACK arrives, and media starts at once toward
        // the address from the INVITE's SDP.
        retransmission.push(toPacket(response(incomingInvite, 200, "OK", sdp())), State.ACCEPT);
        startMedia();
    }

    /** Hangs up with a BYE repeated until answered; any other state ends as terminateCall() does. */
    public final void rejectCall() {
        if (callState == CallState._200_OK) {
            // Unlike terminateCall(), the BYE is repeated until its 200 arrives.
            retransmission.push(toPacket(request("BYE", remoteNumber, callId, null, -1, "")), State.DISCONNECT);
            endCall();
        } else {
            terminateCall();
        }
    }

    public final void terminateCall() {
        // An answered call gets one BYE, an unanswered incoming call gets 486, and an outgoing
        // call stops repeating its INVITE and sends CANCEL.
        if (callState == CallState._200_OK) {
            send(request("BYE", remoteNumber, callId, null, -1, ""));
        } else if (callState == CallState._INCOMING_INVITE) {
            send(response(incomingInvite, 486, "Busy Here", ""));
        } else if (callState != CallState.IDLE) {
            retransmission.onAcknowledged(State.INVITE);
            send(request("CANCEL", remoteNumber, callId, null, -1, ""));
        }
        endCall();
    }

    private void message(String to, String kind, String body) {
        // Each message gets a fresh Call-ID, and a null body is sent as empty.
        send(request("MESSAGE", to, newCallId(), kind, -1, body == null ? "" : body));
    }

    public final void sendSms(String to, String text) {
        message(to, "sms", text);
    }

    public final void sendMessage(String to, String text, boolean isGroup) {
        message(to, isGroup ? "group" : null, text);
    }

    public final void createGroup(String groupId, String name) {
        message(groupId, "group-create", name);
    }

    public final void changeGroupName(String groupId, String name) {
        message(groupId, "group-name", name);
    }

    public final void addGroupMember(String groupId, String member) {
        message(groupId, "group-add", member);
    }

    public final void removeGroupMember(String groupId, String member) {
        message(groupId, "group-remove", member);
    }

    /** kind: signup, voicecall or pin (body: the PIN), for the full number being signed up. */
    public final void sendSignupRequest(String kind, String number, String body) {
        message(number, kind, body);
    }

    public final void requestRate(String number) {
        message(number, "rate", "");
    }

    /** type 0 subscribes to the number's presence, 1 unsubscribes. */
    public final void sendPresenceSubscription(String number, int type) {
        // Type 0 asks for 3600 s; any other type sends Expires 0.
        send(request("SUBSCRIBE", number, newCallId(), null, type == 0 ? 3600 : 0, ""));
    }

    public final void sendNotify(String to, String status, int expires) {
        send(request("NOTIFY", to, newCallId(), null, expires, status));
    }
}
