package kd.bos.mq.support;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform's MessageSerde: messages encoded as JSON.
 */
public class MessageSerde {
	private static final MessageSerde INSTANCE = new MessageSerde();

	public static MessageSerde get() {
		return INSTANCE;
	}

	public byte[] encode(Message message) {
		return JSON.toJSONBytes(message);
	}
}
