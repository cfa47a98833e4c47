package kd.bos.util;

/**
 * Stand-in for the platform's NetAddressUtils: IPv6 preference follows the JVM's own setting.
 */
public class NetAddressUtils {

	public static boolean isPreferIPv6() {
		return Boolean.getBoolean("java.net.preferIPv6Addresses");
	}
}
