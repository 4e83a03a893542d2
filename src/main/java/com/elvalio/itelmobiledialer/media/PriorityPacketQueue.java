/*
 * Bounded jitter buffer backed by a PriorityQueue that keeps RtpPackets in wrap-aware sequence
 * order, plus a seen-sequence table keyed by seq % size. enqueue and dequeue are synchronized on
 * the queue. A consumer that finds it empty waits and is notified only once jitter packets have
 * built up, so playback resumes with a refilled buffer.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.PriorityQueue;

public class PriorityPacketQueue implements Serializable {

	private static final long serialVersionUID = -7652859439130948553L;
	private PriorityQueue queue;
	private int size;
	private int seqList[];
	private int jitter;
	private boolean waiting;
	
	public PriorityPacketQueue(int size, int payloadLength) {
		this.size = size;
		seqList = new int[this.size];
		queue = new PriorityQueue(this.size, new PriorityOrderComparator(this));
		jitter = 1;
		waiting = false;
	}

	public PriorityPacketQueue(int size, int payloadLength, int jitter) {
		this.size = size;
		seqList = new int[this.size];

		queue = new PriorityQueue(this.size, new SequenceOrderComparator(this));

		this.jitter = jitter;
		waiting = false;
		Log.d("PriorityPacketQueue",
				"initializing queue with size: " + size + " and jitter: "
						+ jitter);
	}

	public synchronized void addToTail(RtpPacket packet) {
		enqueue(packet);
	}

	/**
	 * If the wait is interrupted, the queue is still empty and poll returns null.
	 */
	public synchronized RtpPacket dequeue() {
		if (isEmpty()) {
			waiting = true;
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		RtpPacket rtp = null;
		rtp = (RtpPacket) queue.poll();
		return rtp;
	}

	public synchronized void enqueue(RtpPacket packet) {
		// When full, remove() drops the head, which is the lowest sequence in wrap-aware order.
		if (isFull()) {
			queue.remove();
		}
		queue.add(packet);
		if (waiting && shouldNotify(jitter)) {
			waiting = false;
			notify();
		}
	}

	public boolean isEmpty() {
		return queue.size() == 0;
	}

	public boolean isFull() {
		return queue.size() >= size;
	}

	/**
	 * Same scheme as PacketQueue: keyed by seq % size, overwriting any earlier number in that
	 * slot.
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
	 * Clears both the seen table and any queued packets.
	 */
	public void reset() {
		for (int i = 0; i < seqList.length; ++i) {
			seqList[i] = 0;
		}
		queue.clear();
	}

	public boolean shouldNotify(int minimumSize) {
		return queue.size() >= minimumSize;
	}

}
