package kd.bos.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's RabbitmqFactory: one open AMQP connection per server setting, made
 * from its host, port, user, password and vhost. Region "bos" uses "mq.server".
 */
public class RabbitmqFactory {
	private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

	public static Connection getConnectionByRegion(String region) {
		return getConnection("mq.server");
	}

	public static Connection getConnection(String serverKey) {
		String serverInfo = System.getProperty(serverKey);
		if (serverInfo == null) {
			throw new IllegalStateException("rabbit server not config for " + serverKey);
		}
		return CONNECTIONS.compute(serverInfo, (key, connection) -> {
			if (connection != null && connection.isOpen()) {
				return connection;
			}
			try {
				Properties prop = new Properties();
				prop.load(new StringReader(serverInfo));
				ConnectionFactory factory = new ConnectionFactory();
				factory.setUsername(prop.getProperty("user", "guest"));
				factory.setPassword(prop.getProperty("password", "guest"));
				factory.setVirtualHost(prop.getProperty("vhost", "/"));
				String port = prop.getProperty("port");
				String host = prop.getProperty("host");
				Address[] addresses = port == null ? Address.parseAddresses(host)
						: new Address[] { new Address(host, Integer.parseInt(port)) };
				return factory.newConnection(addresses);
			} catch (Exception e) {
				throw new IllegalStateException("rabbit connection failed for " + serverKey + ": " + e.getMessage(), e);
			}
		});
	}
}
