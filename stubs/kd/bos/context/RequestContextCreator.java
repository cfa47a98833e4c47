package kd.bos.context;

/**
 * Stand-in for the platform's RequestContextCreator.
 */
public class RequestContextCreator {

	public static RequestContext createForMQ() {
		return new RequestContext("mq");
	}
}
