package kd.bos.logging;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's Log, writing through log4j.
 */
public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void error(Object message) {
		logger.error(message, message instanceof Throwable ? (Throwable) message : null);
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}

	public void warn(String message) {
		logger.warn(message);
	}
}
