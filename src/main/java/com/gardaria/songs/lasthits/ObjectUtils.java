/*
 * Equality check where two nulls match and a single null never does.
 */
package com.gardaria.songs.lasthits;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean equal(final Object a, final Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
