package kd.bos.util;

/**
 * Stand-in for the platform's StringUtils: the checks this module calls.
 */
public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
