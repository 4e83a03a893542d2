/*
 * Exercises calls end to end against DialerService. Each test starts the service under its own
 * number, opens a Peer for the other party, and drives the app with command intents while the peer
 * sends and expects SIP messages and RTP packets. Audio output is counted by a shadow AudioTrack,
 * so playback checks compare sample counts before and after a step. The helpers must run in order:
 * ringing sets callId, answer uses it for the ACK and fills appMedia, and sendRtp needs appMedia.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.media.AudioPlayerThread;
import com.elvalio.itelmobiledialer.media.RingtonePlayer;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the counting shadow for every test here, so any AudioTrack the app creates reports its
 * writes.
 */
@Config(shadows = CallTest.CountingAudioTrack.class)
public class CallTest extends AppTest {

    /** Counts the samples AudioPlayerThread writes. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and never reset, so it keeps counting across tests; each check reads a baseline
         * first and compares the difference. It is atomic because the player writes while the test
         * thread reads.
         */
        static final AtomicInteger written = new AtomicInteger();

        /**
         * Reports every sample as written, so the player never sees a short write.
         */
        @Implementation
        protected int write(short[] data, int offset, int size) {
            written.addAndGet(size);
            return size;
        }
    }

    private InetSocketAddress appMedia;

    private static InetSocketAddress mediaAddress(Map<String, String> message) {
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(message.get("body"));
        assertTrue(port.find());
        return new InetSocketAddress("127.0.0.1", Integer.parseInt(port.group(1)));
    }

    /**
     * Sends one packet per sequence number, both ends included, so (1, 12) sends 12 packets.
     * Timestamp, SSRC and the 40 bytes after the 12-byte header stay zero.
     */
    private void sendRtp(Peer peer, int from, int to) throws Exception {
        for (int seq = from; seq <= to; seq++) {
            byte[] packet = new byte[52];
            // RTP version 2 with no padding, extension or CSRCs; byte 1 is payload type 18 with
            // the marker clear.
            packet[0] = (byte) 0x80;
            packet[1] = 18;
            // Big-endian sequence number: seq 300 gives bytes 0x01 and 0x2C.
            packet[2] = (byte) (seq >> 8);
            packet[3] = (byte) seq;
            peer.media.send(new DatagramPacket(packet, packet.length, appMedia));
        }
    }

    /** The next RTP packet from the app with this payload type. */
    private static byte[] receiveRtp(Peer peer, int payloadType) throws Exception {
        // Skips other payload types, such as DTMF events while audio is awaited, and blocks as
        // long as the socket timeout allows. 0x7F drops the marker bit, and the copy trims the
        // buffer to the datagram's length.
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            peer.media.receive(packet);
            if ((packet.getData()[1] & 0x7F) == payloadType) {
                return Arrays.copyOf(packet.getData(), packet.getLength());
            }
        }
    }

    private String callId;

    private Peer ringing(String own, String caller) throws Exception {
        startService(own);
        Peer peer = peer(caller);
        callId = "in-" + System.nanoTime();
        peer.send(peer.request("INVITE", own, callId, "", peer.sdp()));
        peer.expect("SIP/2.0 180");
        return peer;
    }

    /**
     * The command makes the app send 200 OK, whose SDP gives the RTP port. Without the ACK the app
     * repeats the 200 and finally hangs up, as a later test checks.
     */
    private void answer(Peer peer, Intent command) throws Exception {
        command(command);
        appMedia = mediaAddress(peer.expect("SIP/2.0 200"));
        peer.send(peer.request("ACK", service.getOwnNumber(), callId, "", ""));
    }

    private Peer answeredIncomingCall() throws Exception {
        Peer peer = ringing("2041", "2042");
        answer(peer, new Intent().putExtra("acceptcall", true));
        return peer;
    }

    @Test
    public void outgoingCallRingsBackThenCarriesMediaBothWaysUntilHungUp() throws Exception {
        startService("2001");
        Peer peer = peer("2002");
        command(new Intent().putExtra("startcall", "2002"));
        Map<String, String> invite = peer.expect("INVITE sip:2002");
        appMedia = mediaAddress(invite);

        // Baseline for the shared counter, so growth after the 180 can only come from ringback.
        int before = CountingAudioTrack.written.get();
        peer.reply(invite, 180, "");
        waitFor(() -> service.sipProvider.playingRingback && CountingAudioTrack.written.get() > before);

        // Answering must stop ringback and bring the app to _200_OK once it has ACKed.
        peer.reply(invite, 200, peer.sdp());
        peer.expect("ACK sip:2002");
        assertEquals(CallState._200_OK, service.sipProvider.callState);
        assertFalse(service.sipProvider.playingRingback);
        sendRtp(peer, 1, 12);
        waitFor(() -> AudioPlayerThread.lastPlayedSequence >= 6);
        byte[] first = receiveRtp(peer, 18), next = receiveRtp(peer, 18);
        ByteBuffer a = ByteBuffer.wrap(first), b = ByteBuffer.wrap(next);
        assertEquals(52, next.length);
        // Consecutive app packets keep one SSRC while the sequence rises by 1 and the timestamp by
        // 320, read big-endian at offsets 2, 4 and 8.
        assertEquals(a.getShort(2) + 1, b.getShort(2));
        assertEquals(a.getInt(4) + 320, b.getInt(4));
        assertEquals(a.getInt(8), b.getInt(8));

        // The reject action ends the call locally at once, before the peer confirms the BYE.
        command(new Intent().putExtra("from_call", "reject"));
        assertEquals(CallState.IDLE, service.sipProvider.callState);
        Map<String, String> bye = peer.expect("BYE sip:2002");
        // The first BYE goes unanswered, so a second must come within 2 s.
        assertTrue("BYE repeats until answered", peer.receives("BYE", 2000));
        peer.reply(bye, 200, "");
        // Gives the app time to handle the 200 before checking that no BYE follows for 1.5 s.
        Thread.sleep(300);
        assertFalse(peer.receives("BYE", 1500));
    }

    @Test
    public void callsEndOnThePeersByeAndOnTheSwitchs404() throws Exception {
        startService("2003");
        Peer peer = peer("2004");
        command(new Intent().putExtra("startcall", "2004"));
        Map<String, String> invite = peer.expect("INVITE");
        peer.reply(invite, 200, peer.sdp());
        peer.expect("ACK");
        // The peer hangs up with the Call-ID the app chose for its INVITE.
        peer.send(peer.request("BYE", "2003", invite.get("Call-ID"), "", ""));
        peer.expect("SIP/2.0 200");
        assertEquals(CallState.IDLE, service.sipProvider.callState);

        // No peer is registered as 9999, so the switch answers 404.
        command(new Intent().putExtra("startcall", "9999"));
        waitFor(() -> service.sipProvider.callState == CallState.IDLE);
        // sent once: the 404 ended it, not the retries giving up
        assertEquals(1, ShadowLog.getLogsForTag("icr").stream()
                .filter(item -> item.msg.contains("sending message INVITE sip:9999")).count());
    }

    @Test
    public void serviceExtensionsAreCalledFromConfig() throws Exception {
        startService("2005");
        // Each pair is a command extra and the number the app must dial for it.
        String[][] extensions = { { "callivr", "*100" }, { "callvoicemail", "*101" }, { "callsupport", "*102" } };
        for (String[] extension : extensions) {
            Peer peer = peer(extension[1]);
            command(new Intent().putExtra(extension[0], true));
            peer.expect("INVITE sip:" + extension[1]);
            // Rejecting an unanswered outgoing call must cancel it, freeing the service for the
            // next extension.
            command(new Intent().putExtra("rejectcall", true));
            peer.expect("CANCEL sip:" + extension[1]);
        }
    }

    @Test
    public void incomingCallRingsAndIsAnsweredWithMediaBothWays() throws Exception {
        Peer peer = ringing("2011", "2012");
        assertTrue(RingtonePlayer.isRinging);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The incoming-call notification uses id 10002.
        assertEquals("Incoming call", shadowOf(shadowOf(notifications).getNotification(10002)).getContentText().toString());

        // Answers with the from_call action, unlike the acceptcall extra used elsewhere; both must
        // stop the ringtone.
        answer(peer, new Intent().putExtra("from_call", "accept"));
        assertFalse(RingtonePlayer.isRinging);
        sendRtp(peer, 1, 12);
        waitFor(() -> AudioPlayerThread.lastPlayedSequence >= 6);
        receiveRtp(peer, 18);
    }

    @Test
    public void incomingCallIsRefusedWith486AndACancelLeavesAMissedCall() throws Exception {
        Peer peer = ringing("2021", "2022");
        command(new Intent().putExtra("rejectcall", true));
        peer.expect("SIP/2.0 486");
        assertFalse(RingtonePlayer.isRinging);

        // Fresh Call-ID, since the first call has ended.
        callId = "in-" + System.nanoTime();
        peer.send(peer.request("INVITE", "2021", callId, "", peer.sdp()));
        peer.expect("SIP/2.0 180");
        // The caller cancels before any answer. The missed-call notification 10003 must replace
        // the incoming-call notification 10002.
        peer.send(peer.request("CANCEL", "2021", callId, "", ""));
        peer.expect("SIP/2.0 200");
        assertFalse(RingtonePlayer.isRinging);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Missed call", shadowOf(shadowOf(notifications).getNotification(10003)).getContentTitle().toString());
        assertEquals(null, shadowOf(notifications).getNotification(10002));
    }

    @Test
    public void anAnswerThatIsNeverAckedIsRepeatedThenTheCallIsTerminated() throws Exception {
        Peer peer = ringing("2031", "2032");
        command(new Intent().putExtra("acceptcall", true));
        // With no ACK, eight copies of the 200 must arrive before the BYE that gives up.
        for (int i = 0; i < 8; i++) {
            peer.expect("SIP/2.0 200");
        }
        peer.expect("BYE sip:2032");
        waitFor(() -> service.sipProvider.callState == CallState.IDLE);
    }

    @Test
    public void inCallControlsRouteAudioMuteTheMicrophoneAndSendDtmf() throws Exception {
        Peer peer = answeredIncomingCall();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        command(new Intent().putExtra("from_call", "start_speaker"));
        assertTrue(audio.isSpeakerphoneOn());
        command(new Intent().putExtra("from_call", "stop_speaker"));
        assertFalse(audio.isSpeakerphoneOn());
        command(new Intent().putExtra("from_call", "start_bluetooth"));
        assertTrue(audio.isBluetoothScoOn());
        command(new Intent().putExtra("from_call", "stop_bluetooth"));
        assertFalse(audio.isBluetoothScoOn());

        // One audio packet first proves sending works before mute is tested.
        receiveRtp(peer, 18);
        command(new Intent().putExtra("from_call", "start_mute"));
        Thread.sleep(100);
        // A short timeout turns silence into a SocketTimeoutException within 300 ms. The
        // AssertionError below is not caught by that handler.
        peer.media.setSoTimeout(300);
        try {
            receiveRtp(peer, 18);
            throw new AssertionError("sent while muted");
        } catch (java.net.SocketTimeoutException expected) {
            // Restores the longer timeout so later receives do not fail early.
            peer.media.setSoTimeout(5000);
        }
        command(new Intent().putExtra("from_call", "stop_mute"));
        receiveRtp(peer, 18);

        command(new Intent().putExtra("send_dtmf", "5"));
        for (int i = 1; i <= 6; i++) {
            byte[] event = receiveRtp(peer, 101);
            // Six packets per digit: only the first has the marker bit, byte 12 holds event 5, and
            // packets 4 to 6 set the end flag in byte 13.
            assertEquals(i == 1, (event[1] & 0x80) != 0);
            assertEquals(5, event[12]);
            assertEquals(i > 3, (event[13] & 0x80) != 0);
        }
    }

    @Test
    public void aGsmCallPausesPlaybackUntilItEnds() throws Exception {
        Peer peer = answeredIncomingCall();
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        int paused = CountingAudioTrack.written.get();
        sendRtp(peer, 1, 20);
        waitFor(() -> AudioPlayerThread.lastPlayedSequence >= 14);
        // While the GSM call is off hook, at most 80 samples may reach the track over 20 packets.
        assertTrue(CountingAudioTrack.written.get() - paused <= 80);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        int resumed = CountingAudioTrack.written.get();
        sendRtp(peer, 21, 40);
        waitFor(() -> AudioPlayerThread.lastPlayedSequence >= 34);
        // After the GSM call ends, 20 more packets must give at least 80*4*10 = 3200 samples.
        assertTrue(CountingAudioTrack.written.get() - resumed >= 80 * 4 * 10);
    }
}
