package kd.bos.rocketmq;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the platform's RocketmqFactory: RocketInfo read from the server setting's text
 * (host, port, user, password, clustername, vhost).
 */
public class RocketmqFactory {

	public static RocketInfo getRocketInfo(String serverKey) {
		String serverInfo = System.getProperty(serverKey);
		if (serverInfo == null) {
			throw new IllegalStateException("rocketmq server not config for " + serverKey);
		}
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(serverInfo));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String host = prop.getProperty("host");
		String port = prop.getProperty("port");
		return new RocketInfo(port == null ? host : host + ":" + port, prop.getProperty("user"),
				prop.getProperty("password"), prop.getProperty("clustername", "DefaultCluster"),
				prop.getProperty("vhost", ""));
	}
}
