package kd.bos.context;

/**
 * Stand-in for the platform's OperationContextCreator: the thread's context, created for "bos" when
 * it has none.
 */
public class OperationContextCreator {

	public static RequestContext getOrCreateForBos() {
		if (RequestContext.get() == null) {
			RequestContext.set(new RequestContext("bos"));
		}
		return RequestContext.get();
	}
}
