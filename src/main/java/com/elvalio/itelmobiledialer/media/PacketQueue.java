/*
 * Fixed-size ring buffer of preallocated RtpPacket slots with a seen-sequence table. enqueue moves
 * the tail and hands back the slot for the caller to fill, dropping the oldest entry when full.
 * dequeue blocks while empty and is woken once at least jitter entries are present. addToTail puts
 * a packet back in front of the head.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

public class PacketQueue implements Serializable {

	private static final long serialVersionUID = -7652859439130948553L;
	private int size;
	private RtpPacket queue[];
	private int lastIndex;
	private int firstIndex;
	private int seqList[];
	private int jitter;
	private boolean waiting;
	
	public PacketQueue(int size, int payloadLength) {
		this.size = size;
		seqList = new int[this.size];
		queue = new RtpPacket[this.size];
		for (int i = 0; i < this.size; ++i) {
			queue[i] = new RtpPacket(payloadLength);
		}
		lastIndex = firstIndex = 0;
		jitter = 1;	
		waiting = false;
	}

	public PacketQueue(int size, int payloadLength, int jitter) {
		this.size = size;
		seqList = new int[this.size];
		queue = new RtpPacket[this.size];
		for (int i = 0; i < this.size; ++i) {
			queue[i] = new RtpPacket(payloadLength);
		}		
		lastIndex = firstIndex = 0;
		this.jitter = jitter;
		waiting = false;
	}

	public synchronized void addToTail(RtpPacket packet) {
		// Moves the head back one slot and stores the packet there, so it is the next one
		// dequeued; the notify takes effect only after this synchronized method returns.
		firstIndex = (firstIndex - 1 + size) % size;
		if (waiting && !isEmpty()) {
			waiting = false;
			notify();
		}
		queue[firstIndex] = packet;			
	}
	
	public synchronized void deleteLast() {
		lastIndex = (lastIndex - 1 + size) % size;
	}
	
	public synchronized RtpPacket dequeue() {
		if (isEmpty()) {
			waiting = true;
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		RtpPacket rtp = queue[firstIndex];
		firstIndex = (firstIndex + 1) % size;
		return rtp;
	}

	public synchronized RtpPacket enqueue() {
		// The caller fills the returned slot; when the buffer is full, the head moves past the new
		// tail so the oldest entry is overwritten.
		lastIndex = (lastIndex + 1) % size;
		if (waiting && !isEmpty() && shouldNotify(jitter)) {
			waiting = false;
			notify();
		}		
		if (isFull()) {
			firstIndex = (lastIndex + 1) % size;
		}
		return queue[lastIndex];
	}

	public boolean isEmpty() {
		return lastIndex == firstIndex;
	}
	
	public boolean isFull() {
		// One slot is always left empty to tell full from empty, so a queue of size 100 holds 99
		// entries.
		int x = lastIndex - firstIndex;
		return x == -1 || x == size - 1;
	}

	/**
	 * Keyed by seq % size: with size 100, seq 105 and 205 share slot 5, so 205 overwrites 105 and
	 * a later 105 counts as new; after reset or construction, seq 0 in slot 0 is reported as a
	 * duplicate.
	 */
	public boolean isUniqueSequence(int seq) {
		int index = seq % size;
		if (seqList[index] == seq) {
			return false;
		} else {
			seqList[index] = seq;
			return true;
		}
	}
	
	/**
	 * A single bubble pass over the occupied slots that swaps neighbours out of order; it moves
	 * one element at most to the end, so it is not a full sort.
	 */
	public synchronized void reorder() {
		int tmp;
		int a;
		int b;
		for (tmp = firstIndex; 
			(lastIndex > firstIndex && tmp < lastIndex - 1) ||
			(lastIndex < firstIndex && tmp < lastIndex + size - 1); ++tmp) {
			a = tmp % size;
			b = (tmp + 1) % size;
			if (queue[a].getSequence() > queue[b].getSequence()) {
				RtpPacket r = queue[a];
				queue[a] = queue[b];
				queue[b] = r;
			}
		}
	}
	
	/**
	 * Clears only the seen-sequence table; queued entries and indices are kept.
	 */
	public void reset() {
		for (int i = 0; i < seqList.length; ++i) {
			seqList[i] = 0;
		}
	}

	public boolean shouldNotify(int minimumSize) {
		int count = (lastIndex - firstIndex + size) % size;
		return count >= minimumSize;
	}
	
}
