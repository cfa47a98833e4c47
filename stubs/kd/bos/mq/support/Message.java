package kd.bos.mq.support;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's MQ Message: body, request context, inner id and message time.
 */
public class Message {
	private Object body;
	private RequestContext requestContext;
	private long innerId;
	private long messageTime;

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public long getInnerId() {
		return innerId;
	}

	public void setInnerId(long innerId) {
		this.innerId = innerId;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public void setMessageTime() {
		this.messageTime = System.currentTimeMillis();
	}
}
