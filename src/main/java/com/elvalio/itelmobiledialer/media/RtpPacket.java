/*
 * Holds a fixed byte array along with the bookkeeping for one RTP packet: sequence number, offset,
 * header and payload lengths, and a buffer length. The values are plain fields that callers set
 * and read.
 */
package com.elvalio.itelmobiledialer.media;

public final class RtpPacket {

	/**
	 * Allocated once at construction; its size never changes.
	 */
	private final byte[] buffer;
	private int sequence;
	private int offset;
	private int headerLength;
	private int payloadLength;
	/**
	 * Starts as the array size but can be set apart from it, since the array itself stays fixed.
	 */
	private int bufferLength;

	public RtpPacket(int size) {
		buffer = new byte[size];
		bufferLength = size;
	}

	public final byte[] getBuffer() {
		return buffer;
	}

	public final int getSequence() {
		return sequence;
	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getHeaderLength() {
		return headerLength;
	}

	public final void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public final int getPayloadLength() {
		return payloadLength;
	}

	public final void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

	public final void setBufferLength(int bufferLength) {
		this.bufferLength = bufferLength;
	}
}
