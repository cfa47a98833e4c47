package kd.bos.util;

import java.util.Collection;

/**
 * Stand-in for the platform's CollectionUtils.
 */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
