/*
 * Wraps one G.729 decoder and one encoder, shared process-wide, that convert single 10-byte frames
 * to and from 80 16-bit PCM samples. The constructor opens both codecs with fixed 8 kHz mono
 * formats. decode and encode reuse the same Buffer objects and byte array on every call, so both
 * methods are synchronized on the one instance.
 */
package com.elvalio.itelmobiledialer.media;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;
import org.jitsi.impl.neomedia.codec.audio.g729.JavaEncoder;

import java.util.Arrays;
import java.util.Collections;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

/** G.729: one 10-byte frame is 80 samples (10 ms) of 8 kHz mono PCM. */
public final class AudioInterface {

	/**
	 * Created lazily by getInstance; every caller shares this one instance.
	 */
	private static AudioInterface instance = null;

	private final JavaDecoder decoder = new JavaDecoder();
	private final JavaEncoder encoder = new JavaEncoder();
	private final Buffer decoderIn = new Buffer(), decoderOut = new Buffer();
	private final Buffer encoderIn = new Buffer(), encoderOut = new Buffer();
	/**
	 * 80 samples × 2 bytes = 160 bytes, which is the encoder input for one frame and is reused on
	 * every call.
	 */
	private final byte[] pcmBytes = new byte[160];

	private AudioInterface() {
		AudioFormat pcm = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN,
				AudioFormat.SIGNED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);
		AudioFormat g729 = new AudioFormat(AudioFormat.G729_RTP, 8000, Format.NOT_SPECIFIED, 1);
		try {
			decoder.setInputFormat(g729);
			decoder.setOutputFormat(pcm);
			decoder.open();
			encoder.setInputFormat(pcm);
			encoder.setOutputFormat(g729);
			// A packet time of 10 ms makes each encoder call produce a single 10-byte frame.
			encoder.setAdvancedAttributes(Collections.singletonMap("ptime", "10"));
			encoder.open();
		} catch (Exception e) {
			// Any codec setup failure becomes an unchecked exception thrown from getInstance().
			throw new IllegalStateException("G.729 codec unavailable", e);
		}
		decoderIn.setFormat(g729);
		encoderIn.setFormat(pcm);
		// Fixing the data array here means encode only has to refill pcmBytes and reset offset and
		// length.
		encoderIn.setData(pcmBytes);
	}

	public static synchronized AudioInterface getInstance() {
		if (instance == null) {
			instance = new AudioInterface();
		}
		return instance;
	}

	/** Decodes one frame into out[frameIndex * 80 ..]; a shorter (SID) frame gives silence. */
	public final synchronized void decode(byte[] in, int offset, int length, short[] out, int frameIndex) {
		// Frame 2, for example, writes samples 160 to 239.
		int outOffset = frameIndex * 80;
		if (length < 10) {
			Arrays.fill(out, outOffset, outOffset + 80, (short) 0);
			return;
		}
		decoderIn.setData(in);
		decoderIn.setOffset(offset);
		decoderIn.setLength(10);
		decoderOut.setOffset(0);
		decoderOut.setLength(0);
		decoderOut.setDiscard(false);
		decoder.process(decoderIn, decoderOut);
		byte[] pcm = (byte[]) decoderOut.getData();
		for (int i = 0; i < 80; i++) {
			// Assembles little-endian samples: the low byte is masked to stay unsigned, and the
			// high byte's sign carries through, so bytes 0x34,0xF2 give 0xF234.
			out[outOffset + i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		}
	}

	/** Encodes 80 samples from in[inOffset ..] into 10 bytes at out[outOffset ..]. */
	public final synchronized void encode(short[] in, int inOffset, byte[] out, int outOffset) {
		for (int i = 0; i < 80; i++) {
			// Writes the low byte first, then the high byte, to match the little-endian PCM format
			// given to the encoder.
			pcmBytes[2 * i] = (byte) in[inOffset + i];
			pcmBytes[2 * i + 1] = (byte) (in[inOffset + i] >> 8);
		}
		encoderIn.setOffset(0);
		encoderIn.setLength(160);
		encoderOut.setOffset(0);
		encoderOut.setLength(0);
		encoder.process(encoderIn, encoderOut);
		// Copies exactly 10 bytes from where the encoder's output begins.
		System.arraycopy((byte[]) encoderOut.getData(), encoderOut.getOffset(), out, outOffset, 10);
	}
}
