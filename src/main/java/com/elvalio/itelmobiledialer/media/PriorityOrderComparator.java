/*
 * Orders RtpPackets by the difference of their sequences cast to short, so numbers that wrap
 * compare in arrival order: 65535 against 0 gives (short) 65535 = -1, putting 65535 first.
 */
package com.elvalio.itelmobiledialer.media;

import java.util.Comparator;

final class PriorityOrderComparator implements Comparator {

	final PriorityPacketQueue owner;

	PriorityOrderComparator(PriorityPacketQueue queue)
	{
		super();
		this.owner = queue;
	}

	@Override
	public final int compare(Object objA, Object objB) {
		RtpPacket a, b;
		a = (RtpPacket) objA;
		b = (RtpPacket) objB;
		
		return (short) (a.getSequence() - b.getSequence());
	}

}
