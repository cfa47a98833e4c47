package kd.bos.config.client.util;

/**
 * Stand-in for the platform's ConfigUtils: the type of the "configUrl" setting, "nacos" for a
 * "nacos:" url, else "zookeeper".
 */
public class ConfigUtils {

	public static String getConfigUrl() {
		return System.getProperty("configUrl");
	}

	public static String getConfigUrlType() {
		String url = getConfigUrl();
		return url != null && url.startsWith("nacos:") ? "nacos" : "zookeeper";
	}
}
