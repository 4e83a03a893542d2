/*
 * Comparator used by the jitter-buffer queue, ordering packets by the short-cast difference of
 * their sequences, so after a wrap 65535 sorts before 0.
 */
package com.elvalio.itelmobiledialer.media;

import java.util.Comparator;

final class SequenceOrderComparator implements Comparator {

	final PriorityPacketQueue owner;

	SequenceOrderComparator(PriorityPacketQueue that) {
		super();
		owner = that;
	}

	@Override
	public final int compare(Object objA, Object objB) {
		RtpPacket a, b;
		a = (RtpPacket) objA;
		b = (RtpPacket) objB;
		 return (short) (a.getSequence() - b.getSequence());
	}

}
