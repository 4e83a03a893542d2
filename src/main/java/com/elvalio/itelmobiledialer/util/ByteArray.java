/*
 * Growable byte buffer whose valid bytes are arr[0, length). reset empties it without freeing
 * anything, and copy and set reallocate arr only when it is too small, so arr can be longer than
 * length.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.Charset;

public final class ByteArray {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public byte[] arr;
	public int length;

	public ByteArray(int capacity) {
		arr = new byte[capacity];
		length = 0;
	}

	public final void reset() {
		length = 0;
	}

	/**
	 * Only copy takes the object's lock.
	 */
	public final synchronized void copy(ByteArray other) {
		if (arr.length < other.length) {
			arr = new byte[other.length];
		}
		System.arraycopy(other.arr, 0, arr, 0, other.length);
		length = other.length;
	}

	public final void set(String text) {
		byte[] bytes = text.getBytes(UTF8);
		if (arr.length < bytes.length) {
			arr = new byte[bytes.length];
		}
		System.arraycopy(bytes, 0, arr, 0, bytes.length);
		length = bytes.length;
	}

	public final boolean isEmpty() {
		return length == 0;
	}

	@Override
	public final String toString() {
		return new String(arr, 0, length, UTF8);
	}
}
