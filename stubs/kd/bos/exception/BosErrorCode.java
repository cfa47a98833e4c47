package kd.bos.exception;

/**
 * Stand-in for the platform's BosErrorCode: the codes this module throws.
 */
public class BosErrorCode {
	public static final ErrorCode mqServerConfiguration = new ErrorCode("bos.mqServerConfiguration", "{0}");
	public static final ErrorCode rabbitmqConfiguration = new ErrorCode("bos.rabbitmqConfiguration", "{0}");
	public static final ErrorCode rocketmqException = new ErrorCode("bos.rocketmqException", "{0}");
}
