/*
 * Feeds hand-built audio datagrams straight into the service's MediaDataReceiver. Through the
 * PlayerThread log lines that played() parses, it checks that packets come out in sequence order
 * under each packet format the config flags select. startService with a Consumer starts the
 * service unregistered, applies the flags to the shared config and reloads the receiver before any
 * packet is fed. Two tests reach into AudioInterface: one wraps its decoder to record each frame,
 * and one checks the G.729 encoder and decoder directly.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.media.Buffer;

public class MediaTest extends AppTest {

    private MediaDataReceiver receiver;

    /** The sequences AudioPlayerThread took from its queue, in order. */
    private static List<Integer> played() {
        List<Integer> sequences = new ArrayList<>();
        // The log list is copied before the loop, since the player thread may log while this runs.
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("PlayerThread"))) {
            if (item.msg.startsWith("popping sequence to play : ")) {
                // 27 is the length of the prefix "popping sequence to play : ", so "popping
                // sequence to play : 12" yields 12.
                sequences.add(Integer.parseInt(item.msg.substring(27)));
            }
        }
        return sequences;
    }

    private void feed(byte[] packet) {
        // The packet goes to handlePacket directly, with no socket involved.
        receiver.handlePacket(new DatagramPacket(packet, packet.length));
    }

    private static byte[] rtp(int seq, int padding) {
        // A 12-byte RTP header, 40 bytes of payload filled with the low byte of seq, then padding.
        // 0x80 is version 2; 0xA0 also sets the padding bit, and the last byte holds the padding
        // count as RTP requires. Payload type 18 is G.729. For seq 300 the sequence bytes are 1
        // and 44.
        byte[] packet = new byte[52 + padding];
        packet[0] = (byte) (padding > 0 ? 0xA0 : 0x80);
        packet[1] = 18;
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        Arrays.fill(packet, 12, 52, (byte) seq);
        if (padding > 0) {
            packet[packet.length - 1] = (byte) padding;
        }
        return packet;
    }

    /** 40 bytes of frames, the sequence low byte first, then what follows. */
    private static byte[] byteSaver(int seq, int... tail) {
        // byteSaver(258, 0xFF) gives 43 bytes: 40 bytes of 2, then 2, 1 and 255.
        byte[] packet = new byte[42 + tail.length];
        Arrays.fill(packet, 0, 40, (byte) seq);
        packet[40] = (byte) seq;
        packet[41] = (byte) (seq >> 8);
        for (int i = 0; i < tail.length; i++) {
            packet[42 + i] = (byte) tail[i];
        }
        return packet;
    }

    private void startService(Consumer<StunInfo> settings) {
        // The empty username means no registration is waited for; the flags change the config that
        // SIPProvider.getConfig returns, and reloadSettings is called only after they are set.
        startService("");
        receiver = service.sipProvider.mediaDataReceiver;
        settings.accept(SIPProvider.getConfig());
        receiver.reloadSettings();
    }

    private void assertPlayedInOrder(IntFunction<byte[]> form) {
        // playedPayloadBytes is a running static total, so only its growth during this call is
        // compared.
        long before = SIPProvider.playedPayloadBytes;
        // A 300-byte datagram of zeros goes first, and the played list must still start at 1.
        feed(new byte[300]);
        // The swapped pairs 2,1 and 5,4 and the repeated 4 test reordering and duplicate removal.
        for (int seq : new int[] { 2, 1, 3, 5, 4, 4, 6, 7, 8, 9, 10 }) {
            feed(form.apply(seq));
        }
        // Requiring exactly 40 payload bytes per played sequence fails if a duplicate, a dummy or
        // trailing bytes were counted; only the first five sequences are checked.
        waitFor(() -> played().size() >= 5 && SIPProvider.playedPayloadBytes - before == 40 * played().size());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), played().subList(0, 5));
    }

    @Test
    public void rtpWithPaddingIsPlayedInOrderWithoutDuplicatesOrDummies() {
        startService(config -> { });
        assertPlayedInOrder(seq -> rtp(seq, 4));
    }

    @Test
    public void byteSaverWithXorIsPlayedInOrder() {
        startService(config -> {
            config.byteSaver = 1;
            config.useXorRTP = 1;
        });
        assertPlayedInOrder(seq -> {
            // Every byte after the first is XORed with the first, which stays as it is: for seq 3
            // the frames become 3, 0, 0 and so on, and the sequence bytes become 0 and 3.
            byte[] packet = byteSaver(seq);
            for (int i = 1; i < packet.length; i++) {
                packet[i] ^= packet[0];
            }
            return packet;
        });
    }

    @Test
    public void oneByteSequenceIsPlayedInOrder() {
        startService(config -> {
            config.byteSaver = 1;
            config.useOneByteSequence = 1;
        });
        // Dropping byte 41 leaves only the low byte of the sequence, 41 bytes in all.
        assertPlayedInOrder(seq -> Arrays.copyOf(byteSaver(seq), 41));
    }

    @Test
    public void duplicatePacketTrailerIsStripped() {
        startService(config -> {
            config.byteSaver = 1;
            config.duplicateOutgoingPacket = 1;
        });
        // Four trailer bytes follow the sequence; the 40-bytes-per-packet check fails if they
        // reach the player.
        assertPlayedInOrder(seq -> byteSaver(seq, 0xFC, 0xFD, 0xFE, 0xFF));
    }

    @Test
    public void bundledPacketsAreEachPlayed() {
        startService(config -> config.randomOutgoingPacket = true);
        // each datagram carries [length][frames][sequence] twice: packets 2n - 1 and 2n
        assertPlayedInOrder(seq -> {
            // 86 bytes, so seq 3 carries packets 5 and 6.
            byte[] packet = new byte[86];
            packet[0] = 42;
            System.arraycopy(byteSaver(2 * seq - 1), 0, packet, 1, 42);
            packet[43] = 42;
            System.arraycopy(byteSaver(2 * seq), 0, packet, 44, 42);
            // Bytes 0 and 2 trade places: the first length byte moves to index 2, and the first
            // frame byte, 2 * seq - 1, moves to the front.
            byte first = packet[0];
            packet[0] = packet[2];
            packet[2] = first;
            return packet;
        });
    }

    @Test
    public void aMissingPacketIsFilledWithTheLastFrameAndItsLateArrivalDropped() throws Exception {
        // A CopyOnWriteArrayList, because the list is written by the thread that calls decode and
        // read by the test thread.
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        Field field = AudioInterface.class.getDeclaredField("decoder");
        field.setAccessible(true);
        // The original decoder is kept for delegating and for putting back, since AudioInterface
        // is a singleton that AppTest's @Before does not reset.
        JavaDecoder codec = (JavaDecoder) field.get(AudioInterface.getInstance());
        field.set(AudioInterface.getInstance(), new JavaDecoder() {
            @Override
            public int process(Buffer in, Buffer out) {
                // Records the first 10 bytes of each input, one G.729 frame.
                decoded.add(Arrays.copyOfRange((byte[]) in.getData(), in.getOffset(), in.getOffset() + 10));
                return codec.process(in, out);
            }
        });
        startService(config -> { });
        // Sequence 7 is left out, so a gap follows 6.
        for (int seq = 1; seq <= 14; seq++) {
            if (seq != 7) {
                feed(rtp(seq, 0));
            }
        }
        // 7 arrives only after 8 has played, followed by 15.
        waitFor(() -> AudioPlayerThread.lastPlayedSequence >= 8);
        feed(rtp(7, 0));
        feed(rtp(15, 0));
        waitFor(() -> AudioPlayerThread.lastPlayedSequence >= 9);
        // The original decoder goes back before the asserts, so a failing assert does not leave
        // the wrapper on the shared singleton.
        field.set(AudioInterface.getInstance(), codec);
        byte[] six = new byte[10];
        Arrays.fill(six, (byte) 6);
        // packet 6's four frames, then four copies of its last one for 7
        assertEquals(8, decoded.stream().filter(frame -> Arrays.equals(frame, six)).count());
        assertFalse(played().contains(7));
        assertTrue(ShadowLog.getLogsForTag("PlayerThread").stream()
                .anyMatch(item -> item.msg.equals("Missing packet assumed: 7")));
    }

    @Test
    public void g729DecodesWhatItEncodesAndASidFrameIsSilence() {
        AudioInterface codec = AudioInterface.getInstance();
        // 4000 samples: 50 frames of 80 samples, 10 ms each at 8000 Hz, of a 440 Hz plus 480 Hz
        // tone whose peak is at most 16000.
        short[] tone = new short[80 * 50];
        short[] decoded = new short[tone.length];
        byte[] frame = new byte[10];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * (Math.sin(2 * Math.PI * 440 * i / 8000) + Math.sin(2 * Math.PI * 480 * i / 8000)));
        }
        for (int f = 0; f < 50; f++) {
            // encode takes a sample offset, f * 80, while decode's last argument is a frame index
            // f; the SID check below reads frame 1 from samples 80 to 159.
            codec.encode(tone, f * 80, frame, 0);
            codec.decode(frame, 0, 10, decoded, f);
        }
        double best = 0;
        // Normalized cross-correlation over lags 0 to 159 allows for a decoder delay of up to 159
        // samples; the best lag must exceed 0.9.
        for (int lag = 0; lag < 160; lag++) {
            double xy = 0, xx = 0, yy = 0;
            // The first 800 samples, ten frames, are left out. The upper bound keeps i + lag
            // inside the array: the last i is 3839, and 3839 + 159 = 3998.
            for (int i = 800; i < tone.length - 160; i++) {
                xy += tone[i] * (double) decoded[i + lag];
                xx += tone[i] * (double) tone[i];
                yy += decoded[i + lag] * (double) decoded[i + lag];
            }
            best = Math.max(best, xy / Math.sqrt(xx * yy));
        }
        assertTrue("correlation " + best, best > 0.9);

        // Filling with 1 first shows that the two-byte frame really writes zeros into frame 1 and
        // does not leave it untouched.
        Arrays.fill(decoded, (short) 1);
        codec.decode(new byte[] { 1, 2 }, 0, 2, decoded, 1);
        assertArrayEquals(new short[80], Arrays.copyOfRange(decoded, 80, 160));
    }
}
