package kd.bos.mq.support;

/**
 * Stand-in for the platform's QueueManager: a queue's real name is "appId.queueName".
 */
public class QueueManager {

	public static String getRealQueueName(String appId, String queueName) {
		return appId + "." + queueName;
	}
}
