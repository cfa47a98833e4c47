package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's ThreadPools: one cached pool of daemon threads per name.
 */
public class ThreadPools {
	private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

	public static void executeOnce(String poolName, Runnable task) {
		POOLS.computeIfAbsent(poolName, name -> Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		})).execute(task);
	}
}
