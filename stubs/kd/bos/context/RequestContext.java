package kd.bos.context;

/**
 * Stand-in for the platform's RequestContext: where a request or message comes from, kept per thread.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String source;

	public RequestContext(String source) {
		this.source = source;
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext rc) {
		CURRENT.set(rc);
	}

	public String getSource() {
		return source;
	}
}
