/*
 * Parses the mq.server system property as Java properties text and exposes its entries as getters
 * for the RabbitMQ host, port, credentials, vhost and web SSL settings. getWebPort and getAddress
 * derive missing values and store them back into the same Properties, so later calls on that
 * instance return the stored value.
 */
package kd.bos.eye.api.mq.rabbit;

import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;

import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class ConfigPicker {
	private Properties prop;

	/**
	 * Requires mq.server to be set; its text holds one key=value entry per line.
	 */
	public ConfigPicker() {
		prop = new Properties();
		String serverInfo = System.getProperty("mq.server");
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
		} catch (IOException e) {
			reader.close();
		}		
	}

	public String getHost() {
		return prop.getProperty("host");
	}

	public int getPort() {
		return Integer.parseInt(prop.getProperty("port"));
	}

	public String getUser() {
		return prop.getProperty("user");
	}

	public String getPassword() {
		return prop.getProperty("password");
	}

	/**
	 * Ignores the properties and returns the IP of the broker that the bos-region connection is
	 * attached to.
	 */
	public String getSingleIp() {
		final Connection connection = RabbitmqFactory.getConnectionByRegion("bos"); 
		return connection.getAddress().getHostAddress();
	}

	/**
	 * Resolution order is an explicit webport, else '1' before port (5672 gives 15672), else '1'
	 * before the port of the first comma-separated host entry.
	 */
	public String getWebPort() {
		String webport = prop.getProperty("webport");
		if (StringUtils.isNotEmpty(webport)) {
			return webport;
		}
		if (StringUtils.isNotEmpty(prop.getProperty("port"))) {
			webport = "1" + prop.getProperty("port");
			prop.setProperty("webport", webport);
		} else {
			// web port is null，find and set
			String host = getHost();
			boolean isPreferIPv6 = NetAddressUtils.isPreferIPv6();
			// Plain entries are host:port, so the second colon-separated piece is the port; IPv6
			// literals contain colons themselves, so that branch takes the text after the last
			// colon.
			if (!isPreferIPv6) {
				String firstHostPort = host.split(",")[0];// 127.0.0.1:5672/,
															// 127.0.0.1:5675/,
															// 127.0.0.1:5673/
				String firstPort = firstHostPort.split(":")[1];
				webport = "1" + firstPort;
			} else {
				String firstHostPort = host.split(",")[0];// [fe80::fffb:fef0:159:8826%17]:5672,
															// [fe80::fffb:fef0:159:882b%17]:5675,
															// [fe80::fffb:fef0:159:8829%17]:5673
				int lastIndex = firstHostPort.lastIndexOf(":");
				String firstPort = firstHostPort.substring(lastIndex + 1);
				webport = "1" + firstPort;
			}
			prop.setProperty("webport", webport);
		}
		return webport;
	}

	public String getVhost() {
		return prop.getProperty("vhost");
	}

	/**
	 * Returns a stored address, else host alone when port is empty, host:port, or [host]:port when
	 * IPv6 is preferred; a missing host throws NullPointerException with the message shown.
	 */
	public String getAddress() {
		if (prop.getProperty("address") != null) {
			return prop.getProperty("address");
		}
		String host = Objects.requireNonNull(prop.getProperty("host"), "host can't be empty.");
		String port = prop.getProperty("port"); 
		if(StringUtils.isEmpty(prop.getProperty("port"))) {
			prop.setProperty("address", host);
			return host;
		}
		
		String address = "";
		boolean isPreferIPv6 = NetAddressUtils.isPreferIPv6();
		if (!isPreferIPv6) {
			address = host + ":" + port;
		} else {
			address = "[" + host + "]" + ":" + port;
			prop.setProperty("address", address);
		}
		prop.setProperty("address", address);
		return address;
	}
	
	/**
	 * Absent keys count as false, and Boolean.parseBoolean is true only for 'true' in any letter
	 * case.
	 */
	public boolean isWebSSLenable() {
		String enable = prop.getProperty("web.ssl.enable", "false");
		return Boolean.parseBoolean(enable);
	}
	
	public boolean isWebCertificateEnable() {
		String certificate = prop.getProperty("web.certificate.enable", "false");
		return Boolean.parseBoolean(certificate);
	}

	public String getClientPath() {
		return prop.getProperty("ssl.certificate.clientPath");
	}

	public String getTrustPath() {
		return prop.getProperty("ssl.certificate.trustPath");
	}

	public String getSSLClientPassword() {
		return prop.getProperty("ssl.certificate.keyPassword");
	}
	
	public String getSSLTrustStorePassword() {
		return prop.getProperty("ssl.certificate.trustPassword");
	}
}
