package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryOneTime;

/**
 * Stand-in for the platform's ZKFactory: a started Curator client per url "host:port[/root]",
 * remade once closed. An unreachable server fails the client's calls after 3 seconds.
 */
public class ZKFactory {
	private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

	public static CuratorFramework getZKClient(String url) {
		return CLIENTS.compute(url, (key, client) -> {
			if (client == null || client.getState() != CuratorFrameworkState.STARTED) {
				int slash = url.indexOf('/');
				client = CuratorFrameworkFactory.newClient(slash < 0 ? url : url.substring(0, slash), 60000, 3000,
						new RetryOneTime(500));
				client.start();
			}
			return client;
		});
	}

	/**
	 * The root path with a trailing "/": "h:2181/eye" gives "/eye/", "h:2181" gives "/".
	 */
	public static String getZkRootPath(String url) {
		int slash = url.indexOf('/');
		String root = slash < 0 ? "" : url.substring(slash + 1);
		return root.isEmpty() ? "/" : "/" + root + "/";
	}
}
