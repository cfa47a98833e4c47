package kd.bos.redis;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the platform's JedisClient: one Jedis connection, closed with the client.
 */
public class JedisClient implements AutoCloseable {
	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	public String set(String key, String value) {
		return jedis.set(key, value);
	}

	public String get(String key) {
		return jedis.get(key);
	}

	public long del(String key) {
		return jedis.del(key);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
