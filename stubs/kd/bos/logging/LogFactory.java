package kd.bos.logging;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's LogFactory, on log4j.
 */
public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz));
	}
}
