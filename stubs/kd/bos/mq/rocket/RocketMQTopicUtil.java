package kd.bos.mq.rocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.rocketmq.RocketInfo;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

/**
 * Stand-in for the platform's RocketMQTopicUtil: one started admin client per name server and
 * user, reused.
 */
public class RocketMQTopicUtil {
	private static final Map<String, DefaultMQAdminExt> ADMINS = new ConcurrentHashMap<>();

	public static synchronized DefaultMQAdminExt getAdminExt(RocketInfo rocketInfo, RPCHook rpcHook)
			throws MQClientException {
		String key = rocketInfo.getUsername() + "@" + rocketInfo.getNamesrvAddr();
		DefaultMQAdminExt admin = ADMINS.get(key);
		if (admin == null) {
			admin = new DefaultMQAdminExt(rpcHook, 5000);
			admin.setNamesrvAddr(rocketInfo.getNamesrvAddr());
			admin.setInstanceName("eye-admin-" + key);
			admin.start();
			ADMINS.put(key, admin);
		}
		return admin;
	}
}
