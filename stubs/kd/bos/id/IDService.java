package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's IDService: increasing long ids, seeded from the clock.
 */
public class IDService {
	private static final IDService INSTANCE = new IDService();
	private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 20);

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return last.incrementAndGet();
	}
}
