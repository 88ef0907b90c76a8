package com.gardaria.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
