/*
 * Runs one background thread that plays received call audio. It takes RTP packets in sequence
 * order from a jitter queue, decodes each 10-byte frame (or 2-byte leftover) into 80 PCM samples
 * through AudioInterface, optionally amplifies them with clipping, and writes them to an 8 kHz
 * mono voice-call AudioTrack. When a sequence number is skipped, it rebuilds the missing packet
 * from copies of the last full frame. getInstance builds and starts the thread once, and
 * MediaDataReceiver feeds it through enqueue and isUniqueSequence. startPlayback saves the audio
 * mode, and pausePlayback and stopAndRelease restore it; it also plays a looped ringback asset and
 * switches speaker and Bluetooth SCO routing.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.InputStream;

public final class AudioPlayerThread extends Thread {

	
	/**
	 * Number of samples forced to Short.MAX_VALUE or Short.MIN_VALUE by the gain step.
	 */
	public static int clipCount;
	private static AudioPlayerThread instance = null;
	/**
	 * -1 means nothing has been played yet, so the first packet is never treated as a gap;
	 * MediaDataReceiver.stopMedia and pausePlayback both set it back to -1.
	 */
	public static volatile int lastPlayedSequence = -1;

	private float maxVolume = AudioTrack.getMaxVolume();
	private volatile boolean running = false;

	private int missingPacketCount = 0;
	/**
	 * Last full 10-byte frame decoded, copied again into packets rebuilt for a sequence gap.
	 */
	byte[] currentFrame = new byte[10];
	private AudioTrack audioTrack;
	private PriorityPacketQueue packetQueue;
	private AudioInterface audioInterface;

	private SIPProvider sipProvider;
	private int outgoingFramePerPacket;
	private int savedAudioMode;
	private AudioManager audioManager;

	private final int channelCount = 1;
	/**
	 * Does nothing while RingtonePlayer.isRinging is set, so no frames are counted or written
	 * during ringing; otherwise it counts one active frame, decodes into pcmBuffer and resets
	 * sampleOffset to 0 at the end.
	 */
	private void decodeAndPlay(byte[] fromBuffer, int fromOffset, int decodingLength) {
		if (decodingLength == 10)
			System.arraycopy(fromBuffer, fromOffset, currentFrame, 0, 10);
		if (!RingtonePlayer.isRinging) {
			MediaDataReceiver.incrementActiveCount();
			audioInterface.decode(fromBuffer, fromOffset, decodingLength, pcmBuffer, sampleOffset++);
			
			if (SIPProvider.getConfig().orgVoiceGain > 1) {

				int gain = SIPProvider.getConfig().orgVoiceGain;

				Log.i("gain", "player gain "+gain);

				// Thresholds are checked before multiplying, so the product never overflows a
				// short; with gain 2, pmax is 16383, a sample of 20000 becomes 32767 and is
				// counted as clipped, and 10000 becomes 20000.
				int pmin = Short.MIN_VALUE / gain;
				int pmax = Short.MAX_VALUE / gain;
				// 80 samples is one 10 ms frame at the 8000 Hz rate of the track.
				for (int i = 0; i < 80 ; i++) {
					if (pcmBuffer[i] > pmax) {
						pcmBuffer[i] = Short.MAX_VALUE;
						++clipCount;
					}
					else if (pcmBuffer[i] < pmin) {
						pcmBuffer[i] = Short.MIN_VALUE;
						++clipCount;
					}
					else
						pcmBuffer[i] *= gain;
				}
			}
			
			// A frame decoded while the track is not playing is not written; play() below starts
			// the track for later frames.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.write(pcmBuffer, 0, 80);

			}
			// While a GSM call holds the audio, the track is paused after each write instead of
			// restarted.
			if(sipProvider.gsmCallInterrupted){
				audioTrack.pause();
			}
			else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.play();
			}

			sampleOffset = 0;
		}
	}

	private int jitterBufferLength;
	byte ringbackData[];
	private int ringbackOffset = 0;
	private int ringbackLength = 0;

	private long playEndTime = 0;
	private long playStartTime = 0;

	private AudioPlayerThread(SIPProvider sipProvider) {
		super("Media data Player");

		sampleOffset = 0;
		pcmBuffer = new short[80];
		this.sipProvider = sipProvider;

		audioManager = (AudioManager)this.sipProvider.getContext().getSystemService(Context.AUDIO_SERVICE);
		outgoingFramePerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
		audioInterface = AudioInterface.getInstance();
		// The buffer is twice the platform minimum for 8 kHz mono 16-bit output.
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(maxVolume, maxVolume);

		jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
		// Holds up to 100 packets; after the consumer has found it empty, it is not woken until
		// jitterBufferLength packets are queued.
		packetQueue = new PriorityPacketQueue(100, 800, jitterBufferLength);
		
		// The thread starts inside the constructor, so run begins as soon as getInstance first
		// builds the instance.
		start();
	}

	/**
	 * Only the first caller's SIPProvider is used; later arguments are ignored once the instance
	 * exists.
	 */
	public static synchronized AudioPlayerThread getInstance(SIPProvider sipProvider) {
		if (instance == null) {
			instance = new AudioPlayerThread(sipProvider);
		}
		return instance;
	}

	public final void enqueue(RtpPacket rtp) {
		packetQueue.enqueue(rtp);
	}

	public final boolean isUniqueSequence(int seq) {
		return packetQueue.isUniqueSequence(seq);
	}

	@Override
	public final void run() {
		long playTime;
		running = true;
		RtpPacket rtp = null;
		int index, offset, frameCount, streamLength;

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (running) {

			playStartTime = System.currentTimeMillis();

			try {
				// Blocks while the queue is empty; returns null if the wait is interrupted, and
				// the loop then tries again.
				rtp = packetQueue.dequeue();
			} catch (Exception e) {
				e.printStackTrace();
				rtp = null;
			}
			if (rtp == null) {
				Log.w("PlayerThread", "No data to play. continuing..");
				continue;
			}
			int seq = rtp.getSequence();
			offset = rtp.getOffset();
			index = rtp.getHeaderLength();
			streamLength = rtp.getPayloadLength();
			Log.d("PlayerThread", "popping sequence to play : " + seq);
			/*
			 * On a sequence gap the popped packet goes back to the head of the
			 * queue and the missing one is filled with copies of the last
			 * decoded frame, at most twice in a row.
			 */
			if (lastPlayedSequence != -1 && seq != ((lastPlayedSequence + 1) & 0xFFFF)) {
				Log.w("PlayerThread", "Missing packet assumed: " + (lastPlayedSequence + 1));
				if (missingPacketCount < 2) {

					try {
						// addToTail on the priority queue simply enqueues, and sequence ordering
						// puts the packet back at the head.
						packetQueue.addToTail(rtp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Marks the missing sequence as seen, so if the real packet arrives late it is
					// dropped as a duplicate.
					isUniqueSequence(lastPlayedSequence + 1);
					// Sized like the popped packet: with header length 12 and payload length 32,
					// (32 - 12) / 10 gives 2 frames and packetSize = 10 * 2 + 12 = 32.
					frameCount = (streamLength - index) / 10;
					int packetSize = currentFrame.length * frameCount + index;

					if (packetSize < 0)
						continue;
					rtp = new RtpPacket(packetSize);
					rtp.setSequence(lastPlayedSequence + 1);
					offset = rtp.getOffset();
					streamLength = packetSize;

					int copyIndex = index;
					for (int i = 0; i < frameCount; ++i) {
						System.arraycopy(currentFrame, 0, rtp.getBuffer(), copyIndex, currentFrame.length);
						copyIndex += currentFrame.length;
					}
				}
				// Example: after 4, packet 8 arrives: 5 and 6 are rebuilt (count 1, 2), then 8 is
				// played as is (count 3), and 9 resets the count to 0.
				missingPacketCount++;
			} else {
				missingPacketCount = 0;
			}
			SIPProvider.playedPayloadBytes += (streamLength - index);

			// Example with index 12 and streamLength 34: frames at 12 and 22 decode as 10 bytes,
			// then the 2 bytes at 32 decode as a short frame.
			while (index + 9 < streamLength) {
				decodeAndPlay(rtp.getBuffer(), offset + index, 10);
				index += 10;
			}
			while (index + 1 < streamLength) {
				decodeAndPlay(rtp.getBuffer(), offset + index, 2);
				index += 2;
			}

			// For a rebuilt packet this is the filled-in sequence, so the next pass checks the
			// real packet against it.
			lastPlayedSequence = rtp.getSequence();
			
			playEndTime = System.currentTimeMillis();
			playTime = playEndTime - playStartTime;

			Log.v("PlayerThread", "Playing time: " + playTime);
		}

	}

	/**
	 * running is cleared, but a thread blocked in dequeue only sees it after being woken or
	 * interrupted.
	 */
	public final void stopAndRelease() {
		running = false;
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;

			audioManager.setMode(savedAudioMode);
			Log.i("MobileDialer","alex testing here "+savedAudioMode);
		}
	}

	public final void enableSpeakerphone() {
		audioManager.setSpeakerphoneOn(true);
	}

	public final void disableSpeakerphone() {
		audioManager.setSpeakerphoneOn(false);
	}
	
	public final void enableBluetoothSco() {
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}
	
	public final void disableBluetoothSco() {
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	/**
	 * Flushes stale samples, loads ringback, and saves the current audio mode for pausePlayback
	 * and stopAndRelease to restore; it leaves the mode unchanged while the phone is ringing.
	 */
	public final void startPlayback() {
		sampleOffset = 0;

		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.play();
			
			ringbackData = loadRingback();
			
			savedAudioMode = audioManager.getMode();
			Log.i("MobileDialer","alex testing here first "+savedAudioMode);
			
			if (!RingtonePlayer.isRinging) {
				if (Build.VERSION.SDK_INT > 11)
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}
	}

	private byte[] loadRingback() {
		byte[] buffer = null;
		// The whole asset is read in one call, sized by available(); on IOException ringback stays
		// null and playRingback does nothing.
		try (InputStream istr = sipProvider.getContext().getAssets().open("rbt.g729")) {
			ringbackLength = istr.available();
			buffer = new byte[ringbackLength];
			istr.read(buffer);
		} catch (IOException e1) {
			e1.printStackTrace();
			buffer = null;
		}
		
		return buffer;
	}
	private int sampleOffset;
	private short[] pcmBuffer;

	/**
	 * Plays one 10-byte ringback frame per call and loops: with ringbackLength 100, offsets run 0,
	 * 10, …, 90, and after 90 the offset goes back to 0.
	 */
	public final void playRingback() {

		if (ringbackData == null)
			return;
		audioInterface.decode(ringbackData, ringbackOffset, 10, pcmBuffer, sampleOffset);
		audioTrack.write(pcmBuffer, 0, 80);
		ringbackOffset = ringbackOffset < ringbackLength - 10 ? ringbackOffset + 10 : 0;
		sampleOffset = 0;

		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
	}

	/**
	 * The audio mode is restored only when the track is initialized, but the queue and
	 * seen-sequence table are cleared in every case.
	 */
	public final void pausePlayback() {
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.pause();
			lastPlayedSequence = -1; // Forget what we've already played.
			audioManager.setMode(savedAudioMode);
		}
		packetQueue.reset();
	}

	/**
	 * stop followed by flush discards audio already written before play resumes.
	 */
	public final void restartPlayback() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.play();
		}
		packetQueue.reset();
	}

	public final void resetQueue() {
		packetQueue.reset();
	}
	
}
