package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the platform's KDException: the message is the error code's pattern formatted with
 * the args; a Throwable passed as the last arg becomes the cause.
 */
public class KDException extends RuntimeException {

	public KDException(ErrorCode errorCode, Object... args) {
		this(args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null,
				errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(MessageFormat.format(errorCode.getMessage(), args), cause);
	}
}
