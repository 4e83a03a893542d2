/*
 * Turns each received UDP media datagram into an RtpPacket and hands it to the shared
 * AudioPlayerThread. Config flags, read in the constructor and again in reloadSettings, choose the
 * layout. In byte-saver mode the sequence number trails the payload, after optional trimming of a
 * duplicate marker, XOR unmasking and one-byte sequence expansion; otherwise the standard RTP
 * header holds it at bytes 2–3. With randomOutgoingPacket one datagram is split into
 * length-prefixed sub-packets. Duplicates are filtered through the player's seen-sequence table.
 * Unless social bypass is enabled, it owns a ReceiverThread: reloadSettings resumes or creates it,
 * stopMedia pauses it and shutdown closes it.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class MediaDataReceiver {

	/**
	 * Number of frames decoded, incremented by AudioPlayerThread.decodeAndPlay.
	 */
	private static volatile int activeCount = 0;

	private volatile boolean started = false;
	private boolean byteSaver = false;
	DatagramSocket socket;
	public volatile boolean ready = true;
	SIPProvider sipProvider;
	private ReceiverThread receiverThread = null;
	private AudioPlayerThread audioPlayer;
	private int rtpHeaderLength;
	private int useXorRTP;
	private int duplicateOutgoingPacket;
	private int useOneByteSequence;

	private int jitterBufferLength;

	public MediaDataReceiver(SIPProvider sipProvider) {
		this.sipProvider = sipProvider;
		byteSaver = (SIPProvider.getConfig().byteSaver > 0);
		useXorRTP = SIPProvider.getConfig().useXorRTP;
		duplicateOutgoingPacket = SIPProvider.getConfig().duplicateOutgoingPacket;
		useOneByteSequence = SIPProvider.getConfig().useOneByteSequence;

		rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
		jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
		audioPlayer = AudioPlayerThread.getInstance(sipProvider);

		if (SIPProvider.getConfig().enableSocialBypass != 1) {
			// Created with no socket and paused, it receives nothing until reloadSettings resumes
			// it with the media socket.
			receiverThread = new ReceiverThread(sipProvider, audioPlayer, this, null);

			receiverThread.start();
		}
	}

	public final static synchronized int getActiveCount() {
		return activeCount;
	}

	public final static synchronized void incrementActiveCount() {
		++activeCount;
	}

	public final static synchronized void resetActiveCount() {
		activeCount = 0;
	}

	public final void stopMedia() {
		ready = true;
		AudioPlayerThread.lastPlayedSequence = -1;
		audioPlayer.pausePlayback();
		if (SIPProvider.getConfig().enableSocialBypass != 1) {
			if (receiverThread != null) {
				receiverThread.pause();
			}
		}

	}

	private int sequenceCounter;
	private boolean lowLevelFlag;

	public final void handlePacket(DatagramPacket datagramPacket) {
		int packetLength = datagramPacket.getLength();
		// Ten spare bytes leave room for the sequence byte that the one-byte-sequence step appends
		// after the received data.
		RtpPacket internal = new RtpPacket(packetLength + 10);
		System.arraycopy(datagramPacket.getData(), 0, internal.getBuffer(), 0, datagramPacket.getLength());

		Log.i("MediaDataRecv", "got audio " + packetLength);
		// Datagrams over 212 bytes (80 + 80 + 40 + 12) are logged and dropped.
		if (packetLength > 80 + 80 + 40 + 12) {
			Log.i("MediaDataRecv", "got dummy " + packetLength);
        } else {
			int seq;
			if (byteSaver) {
				if (duplicateOutgoingPacket != 0) {
					// Strips a trailing marker: with data ending "X FD FE FF", FE FF are removed,
					// then FD matches 0xFE - 1 while X does not match 0xFC, so one more byte goes
					// and the data ends at X.
					if ((internal.getBuffer()[packetLength - 1] & 0xFF) == 0xFF
							&& (internal.getBuffer()[packetLength - 2] & 0xFF) == 0xFE) {
						packetLength -= 2;
						int seqLength = 1;
						while ((internal.getBuffer()[packetLength - seqLength] & 0xFF) == 0xFE - seqLength) {
							seqLength++;
						}

						packetLength -= seqLength - 1;
					}
				}

				if (useXorRTP != 0) {
					// Byte 0 is the key and stays as is; every later byte up to packetLength is
					// XORed with it.
					for (int i = 1; i < packetLength; i++) {
						internal.getBuffer()[i] = (byte) (internal.getBuffer()[i] ^ internal.getBuffer()[0]);
					}
				}

				if (useOneByteSequence != 0) {

					Log.i("MediaDataRecv", "UseOneByteSequence");

					// Builds a high byte for a one-byte sequence: with sequenceCounter 5, low
					// bytes 0–20 give high byte 5 and mark a new round, and a low byte of 21–50
					// during that round fixes sequenceCounter at 6. After that, any low byte gives
					// 5 until the next wrap, while a late 250 from before the wrap still gets 4.
					int seqLS = 0;
					seqLS = (internal.getBuffer()[packetLength - 1] & 0xFF);
					// The high byte only advances for good once the low byte has passed 20
					int counter = sequenceCounter;
					if (seqLS <= 20) {
						counter++;
						lowLevelFlag = true;
					} else if (seqLS <= 50 && lowLevelFlag) {
						counter++;
						sequenceCounter = counter;
						lowLevelFlag = false;
					}
					seq = (counter - 1);
					packetLength++;

					// The high byte becomes the new last byte, so the original low byte sits
					// second to last for the read below.
					internal.getBuffer()[packetLength - 1] = (byte) (seq & 0xFF);
				}

				// Byte-saver sequence: the last byte is the high half and the one before it is the
				// low half.
				seq = (internal.getBuffer()[packetLength - 1] & 0xFF) << 8 | internal.getBuffer()[packetLength - 2]
						& 0xFF;
			} else {
				seq = (internal.getBuffer()[2] & 0xFF) << 8 | internal.getBuffer()[3] & 0xFF;
			}
			// Also records seq, so a second packet with the same number is reported as a
			// duplicate.
			if (audioPlayer.isUniqueSequence(seq)) {
				if (SIPProvider.getConfig().randomOutgoingPacket) {
					// Bytes 0 and 2 are swapped back, then each sub-packet is one length byte
					// followed by that many bytes ending in its two sequence bytes (low, high);
					// parsing stops at a length below 2 or one that runs past the data.
					byte buffer[] = internal.getBuffer();
					byte temp = buffer[0];
					buffer[0] = buffer[2];
					buffer[2] = temp;
					for (int i = 0; i < packetLength;) {
						int length = buffer[i++] & 0xFF;
						Log.i("MediaDataRecv", "randomoutgoingg alex lenght " + length);
						if (length < 2 || length > packetLength - i)
							return;

						RtpPacket rtp = new RtpPacket(length);
						System.arraycopy(buffer, i, rtp.getBuffer(), 0, length);

						i += length;
						seq = (rtp.getBuffer()[length - 1] & 0xFF) << 8 | rtp.getBuffer()[length - 2] & 0xFF;

						rtp.setHeaderLength(0);
						// The payload excludes the header and the two trailing sequence bytes;
						// offset skips the header, so the player starts decoding at index 0.
						rtp.setPayloadLength(length - rtpHeaderLength - 2);
						rtp.setOffset(rtpHeaderLength);
						rtp.setBufferLength(length);
						rtp.setSequence(seq);
						try {
							audioPlayer.enqueue(rtp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					return;

				} else {
					int offset = 0 + rtpHeaderLength;
					int payloadLength = packetLength - rtpHeaderLength;
					int i;

					// Byte-saver packets drop the two trailing sequence bytes; otherwise, when bit
					// 0x20 of the byte at offset is set, the value in the last payload byte is
					// subtracted as padding.
					if (byteSaver) {
						i = 0;
						payloadLength -= 2;
					} else {

						int tb = 0xFF & internal.getBuffer()[offset];
						if ((0x20 & tb) > 0) {
							int paddingLength = 0xFF & internal.getBuffer()[offset + payloadLength - 1];
							payloadLength -= paddingLength;
							i = 12;
						} else {
							i = 12;
						}
					}

					internal.setHeaderLength(i);
					internal.setPayloadLength(payloadLength);
					internal.setOffset(offset);
					internal.setBufferLength(packetLength);
					internal.setSequence(seq);
					try {
						audioPlayer.enqueue(internal);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.i("MediaDataRecv", "got duplciate " + packetLength + " " + seq);
            }
		}
	}

	public final void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	public final void shutdown() {
		if (started) {
			started = false;
			try {
				audioPlayer.interrupt();
				audioPlayer.join();
				Log.d("MediaDataRecv", "All Threads exited successully.");
			} catch (InterruptedException e) {
			}
			audioPlayer.stopAndRelease();
		}
		// Closing interrupts the receiver and disconnects its socket; a new one is created by
		// reloadSettings.
		if (SIPProvider.getConfig().enableSocialBypass != 1) {
			if (receiverThread != null) {
				receiverThread.close();
				receiverThread = null;
			}
		}
	}

	public final void enableSpeakerphone() {
		audioPlayer.enableSpeakerphone();
	}

	public final void disableSpeakerphone() {
		audioPlayer.disableSpeakerphone();
	}

	public final void disableBluetoothSco() {
		audioPlayer.disableBluetoothSco();
	}

	public final void enableBluetoothSco() {
		audioPlayer.enableBluetoothSco();
	}

	/**
	 * Re-reads the config, clears queued packets and seen sequences, restarts playback, then
	 * resumes the receiver on the current media socket or starts a new one.
	 */
	public final void reloadSettings() {
		byteSaver = (SIPProvider.getConfig().byteSaver > 0);
		useXorRTP = SIPProvider.getConfig().useXorRTP;
		duplicateOutgoingPacket = SIPProvider.getConfig().duplicateOutgoingPacket;
		useOneByteSequence = SIPProvider.getConfig().useOneByteSequence;
		rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
		jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
		audioPlayer.resetQueue();
		audioPlayer.startPlayback();

		if (SIPProvider.getConfig().enableSocialBypass != 1) {
			if (receiverThread != null) {
				receiverThread.resume(sipProvider.mediaSocket);
			} else {
				receiverThread = new ReceiverThread(sipProvider, audioPlayer, this, sipProvider.mediaSocket);
				receiverThread.start();

				receiverThread.resume(sipProvider.mediaSocket);
			}
		}
	}

	public final void restartPlayback() {
		audioPlayer.restartPlayback();

	}

}
