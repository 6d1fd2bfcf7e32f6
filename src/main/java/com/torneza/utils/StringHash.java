/*
 * Computes a 32-bit int hash of the string's default-charset bytes. It mixes four little-endian
 * bytes at a time, folds in the remaining bytes, then scrambles the final value.
 */
package com.torneza.utils;

public final class StringHash {
	public static int hash(final String s) {
		byte[] data = s.getBytes();
		int m = 0x5bd1e995;
		int r = 24;
		int length = data.length;
		int h = 0x9747b28c ^ length;
		int length4 = length / 4;
		for ( int i = 0; i < length4; i ++) {
			final int i4 = i * 4;
			int k = (data[ i4 + 0 ] & 0xff) + ((data[ i4 + 1 ] & 0xff) << 8)
					+ ((data[ i4 + 2 ] & 0xff) << 16)
					+ ((data[ i4 + 3 ] & 0xff) << 24);
			k *= m;
			k ^= k >>> r;
			k *= m;
			h *= m;
			h ^= k;
		}
		// The cases fall through on purpose, so with three leftover bytes all three are mixed in
		// before the single multiply.
		switch (length % 4) {
		case 3: h ^= (data[ (length & ~3) + 2 ] & 0xff) << 16;
		case 2: h ^= (data[ (length & ~3) + 1 ] & 0xff) << 8;
		case 1: h ^= (data[ (length & ~3) + 0 ] & 0xff);
			h *= m;
		}
		h ^= h >>> 13;
		h *= m;
		h ^= h >>> 15;
		return h;
	}
}
