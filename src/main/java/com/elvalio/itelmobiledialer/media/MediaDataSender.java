/*
 * Runs one thread that reads the microphone at 8 kHz, packs OUTGOING_FRAME_PER_PACKET G.729 frames
 * into each RTP packet, and sends it to the remote media address through the SIPProvider's media
 * socket. A queued DTMF digit replaces the voice for one packet period. Muting sends nothing but
 * still advances the timestamp. start launches the thread or only updates the address. stop clears
 * the thread field, and the loop ends on its next check.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Sends the microphone as G.729 RTP (payload type 18) and DTMF as RFC 4733 events (payload type 101). */
public final class MediaDataSender implements Runnable {

	/**
	 * A digit's event code is its index in this string, so '*' is 10, '#' is 11 and 'A' is 12.
	 */
	private static final String DTMF_EVENTS = "0123456789*#ABCD";

	private final SIPProvider sipProvider;
	private final AudioInterface audioInterface;
	private final ConcurrentLinkedQueue<Character> dtmfDigits = new ConcurrentLinkedQueue<Character>();
	/**
	 * Chosen once for each sender, so each SIPProvider's sender keeps one SSRC across all its
	 * calls.
	 */
	private final int ssrc = new Random().nextInt();
	/**
	 * The loop runs only while this field still names the running thread, so stop() ends it by
	 * setting null, and a later start() makes a fresh thread.
	 */
	private volatile Thread thread;
	private volatile boolean muted;
	private volatile SocketAddress remote;
	/**
	 * Both counters are touched only by the sending thread, through run() and send().
	 */
	private int sequence;
	private int timestamp;

	public MediaDataSender(SIPProvider sipProvider) {
		this.sipProvider = sipProvider;
		this.audioInterface = AudioInterface.getInstance();
	}

	public final synchronized void start(SocketAddress remote) {
		// Updated even when a thread is already running, so that thread sends to the new address
		// from its next packet.
		this.remote = remote;
		if (thread == null) {
			thread = new Thread(this, "Media data Sender");
			thread.start();
		}
	}

	public final synchronized void stop() {
		thread = null;
		muted = false;
		dtmfDigits.clear();
	}

	public final void startMute() {
		muted = true;
	}

	public final void stopMute() {
		muted = false;
	}

	public final void sendDtmf(char digit) {
		// Upper-casing lets 'a'…'d' map to events 12…15; characters outside the table are dropped.
		if (DTMF_EVENTS.indexOf(Character.toUpperCase(digit)) >= 0) {
			dtmfDigits.add(Character.toUpperCase(digit));
		}
	}

	@Override
	public final void run() {
		int frames = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
		short[] pcm = new short[80 * frames];
		// Holds a 12-byte RTP header plus 10 bytes per frame; with 2 frames that is 160 samples
		// and a 32-byte packet.
		byte[] packet = new byte[12 + 10 * frames];
		// The recorder buffer holds at least one packet's worth of bytes, or the platform minimum
		// if that is larger.
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(pcm.length * 2,
						AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		record.startRecording();
		long nextSendTime = System.currentTimeMillis();
		while (thread == Thread.currentThread()) {
			// Reads until the packet's samples are full; a negative return, which is an error
			// code, stops the loop early.
			for (int read = 0, count = 0; read < pcm.length && count >= 0; read += count) {
				count = record.read(pcm, read, pcm.length - read);
			}
			// Only one digit is sent per packet period; the others wait in the queue.
			Character digit = dtmfDigits.poll();
			if (digit != null) {
				sendDtmfEvent(DTMF_EVENTS.indexOf(digit), 80 * frames);
			} else if (!muted) {
				for (int i = 0; i < frames; i++) {
					audioInterface.encode(pcm, i * 80, packet, 12 + i * 10);
				}
				send(packet, packet.length, 18, false);
			}
			// Advances by the samples of one packet whether voice, DTMF or nothing was sent, so
			// the receiver sees the real time that passed.
			timestamp += 80 * frames;
			// AudioRecord may hand over what it holds at once: keep to real time
			nextSendTime += 10 * frames;
			long wait = nextSendTime - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		record.stop();
		record.release();
	}

	// Three packets while the key is down, then three with the end bit, all of one timestamp
	private void sendDtmfEvent(int event, int durationStep) {
		byte[] packet = new byte[16];
		for (int i = 1; i <= 6; i++) {
			int duration = durationStep * Math.min(i, 3);
			packet[12] = (byte) event;
			packet[13] = (byte) ((i > 3 ? 0x80 : 0) | 10);
			packet[14] = (byte) (duration >> 8);
			packet[15] = (byte) duration;
			send(packet, packet.length, 101, i == 1);
		}
	}

	private void send(byte[] packet, int length, int payloadType, boolean marker) {
		// The sequence number wraps at 16 bits, so 65535 is followed by 0.
		sequence = (sequence + 1) & 0xFFFF;
		// 0x80 is RTP version 2 with no padding, no extension and no CSRCs.
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		for (int i = 0; i < 4; i++) {
			// Timestamp and SSRC are written big-endian, most significant byte first.
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		try {
			// A failed send is only logged, so the loop keeps its timing.
			sipProvider.mediaSocket.send(new DatagramPacket(packet, length, remote));
		} catch (Exception e) {
			Log.w("MediaDataSender", "send failed: " + e);
		}
	}
}
