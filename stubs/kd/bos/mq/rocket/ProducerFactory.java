package kd.bos.mq.rocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.rocketmq.RocketInfo;
import kd.bos.util.StringUtils;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.remoting.RPCHook;

/**
 * Stand-in for the platform's ProducerFactory: the ACL hook, and one started producer per group and
 * name server.
 */
public class ProducerFactory {
	private static final Map<String, DefaultMQProducer> PRODUCERS = new ConcurrentHashMap<>();

	/**
	 * No user means no ACL: the hook is null.
	 */
	public static RPCHook getAclRPCHook(String username, String password) {
		return StringUtils.isEmpty(username) ? null : new AclClientRPCHook(new SessionCredentials(username, password));
	}

	public static synchronized DefaultMQProducer getProducer(String appId, String queueName, RocketInfo rocketInfo)
			throws MQClientException {
		String group = appId + "_" + queueName;
		String key = group + "@" + rocketInfo.getNamesrvAddr();
		DefaultMQProducer producer = PRODUCERS.get(key);
		if (producer == null) {
			producer = new DefaultMQProducer(group, getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword()));
			producer.setNamesrvAddr(rocketInfo.getNamesrvAddr());
			producer.setInstanceName(key);
			producer.start();
			PRODUCERS.put(key, producer);
		}
		return producer;
	}
}
