package kd.bos.redis;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/**
 * Stand-in for the platform's RedisFactory: a client for the url "host:port[/password]".
 */
public class RedisFactory {

	public static JedisClient getJedisClient(String url) {
		int slash = url.indexOf('/');
		String password = slash < 0 || slash == url.length() - 1 ? null : url.substring(slash + 1);
		return new JedisClient(new Jedis(HostAndPort.from(slash < 0 ? url : url.substring(0, slash)),
				DefaultJedisClientConfig.builder().timeoutMillis(2000).password(password).build()));
	}
}
