package kd.bos.eye.api.mq.rabbit.action;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * Lists the queues of a vhost. Vhost and name are kept URL-encoded, as they go into the API path;
 * the default vhost "/" becomes "%2F".
 */
public class RabbitmqQueuesAction implements RabbitmqAction {
	private final String vhost;
	private final int page;
	private final int pageSize;
	private final String name;
	private final String sort;
	private final String asc;

	public RabbitmqQueuesAction(String vhost, int page, int pageSize, String name, String sort, String asc) {
		this.vhost = URLEncoder.encode(vhost == null ? "/" : vhost, StandardCharsets.UTF_8);
		this.page = page;
		this.pageSize = pageSize;
		this.name = name == null ? "" : URLEncoder.encode(name, StandardCharsets.UTF_8);
		this.sort = sort == null ? "" : sort;
		this.asc = asc;
	}

	public String getVhost() {
		return vhost;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getName() {
		return name;
	}

	public String getSort() {
		return sort;
	}

	public String getAsc() {
		return asc;
	}
}
