/*
 * Lists RabbitMQ queues for one vhost through the management API and reshapes the answer into a
 * fixed paging envelope. process replaces the base flow so that the server property, user,
 * password and web port are checked up front and every failure becomes a logged KDException.
 * getApi builds the paged, filtered and sorted queue URL, and buildJson accepts either a plain
 * array or a paged object as the response body.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuesAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.conn.HttpHostConnectException;

@Action(RabbitmqQueuesAction.class)
public class RabbitmqQueuesActionProcessor extends AbstractRabbitmqActionProcessor{
	
	private static final Log log = LogFactory.getLog(RabbitmqQueuesActionProcessor.class);
	
	private static final String V_HOST = "vhost";
	
	private static final String STATE = "state";
	
	private static final String ITEM_COUNT = "item_count";
	private static final String TOTAL_COUNT = "total_count";
	private static final String FILTERED_COUNT = "filtered_count";
	private static final String PAGE_COUNT = "page_count";
	private static final String PAGE_SIZE = "page_size";
	private static final String ITEMS = "items";

	@Override
	public String process(RabbitmqAction mqAction) {
		// The set holds only mq.server, so the loop body runs once and result is that single
		// response.
		Set<String> serverKeys = getServerKeys();
		String result = null;
		if(!serverKeys.isEmpty()){		
			for (final String serverKey : serverKeys) {
				String serverInfo = System.getProperty(serverKey);
				// Checks the property before ConfigPicker reads it, so a missing configuration
				// yields a KDException naming the key instead of a failure inside the constructor.
				if (serverInfo == null) {
					throw new KDException(BosErrorCode.mqServerConfiguration,
							new Object[] { "rabbit server not config for " + serverKey });
				}
				final ConfigPicker cp = new ConfigPicker();
				
				try {
					String singleIp = cp.getSingleIp();
					// requireNonNull failures land in the catch below and are reported as
					// rabbitmqConfiguration errors carrying the message given here.
					String user = Objects.requireNonNull(cp.getUser(),"user can't be empty.");
					String password = Objects.requireNonNull(cp.getPassword(),"password can't be empty.");
					int webPort = Integer.parseInt(Objects.requireNonNull(cp.getWebPort(),"web port can't be empty."));		
					String response = invoke(cp, user, password, singleIp, webPort, mqAction);
					result = this.buildJson(response);	
				} catch (Exception e) {
					log.error("http restful mqWebServer error", e);
					// A refused connection gets the web port number added to its message so the
					// port setting can be checked.
					if (e instanceof HttpHostConnectException) {
						HttpHostConnectException httpHostConnectException = (HttpHostConnectException) e;
						String message = e.getMessage() + ".please check web-api-port["
								+ httpHostConnectException.getHost().getPort() + "] is available";
						throw new KDException(e, BosErrorCode.rabbitmqConfiguration, new Object[] { message });
					}
					throw new KDException(e, BosErrorCode.rabbitmqConfiguration, new Object[] { e.getMessage() });
				}		
			}	
		}
		return result;
	}
	
	private Set<String> getServerKeys() {
        Set<String> serverKeys = new HashSet<String>();
        serverKeys.add("mq.server");
        return serverKeys;
    }

	/**
	 * Example: vhost v, page 1, page size 20, name q, sort name and asc 'asc' give
	 * /api/queues/v?page=1&page_size=20&name=q&sort=name&sort_reverse=false. Any asc value other
	 * than 'asc' sets sort_reverse=true, and an empty sort leaves both sort parameters out.
	 */
	@Override
	String getApi(RabbitmqAction mqAction) {
		RabbitmqQueuesAction action = (RabbitmqQueuesAction)mqAction;
		String api = "/api/queues/"+action.getVhost()+"?page="+action.getPage()+"&page_size="+action.getPageSize()+"&name="+action.getName();
		String asc = "asc".equals(action.getAsc()) ? "false" : "true";
		if(!"".equals(action.getSort())) {
			api = api + "&sort=" + action.getSort()+"&sort_reverse="+asc;
		}
		return api;
	}

	/**
	 * Both response shapes produce the same envelope of item_count, total_count, filtered_count,
	 * page_count, page_size and items, where each item keeps name, vhost and state and renames
	 * messages to total, messages_ready to ready and messages_unacknowledged to unacknowledged.
	 */
	@Override
	String buildJson(String result) {
		result = result.trim();
		boolean isArray=false;
		// A leading '[' means the API returned every queue without paging.
		if(result.startsWith("[")) {
			isArray = true;
		}	
		if (isArray) {
			JSONArray itemsArray = JSONObject.parseArray(result);
			JSONArray nArray = new JSONArray();
			for (int i = 0; i < itemsArray.size(); i++) {
				JSONObject queueitem = (JSONObject) itemsArray.get(i);
				String total = queueitem.getString("messages");
				String messages_ready = queueitem.getString("messages_ready");
				String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
				String vhost = queueitem.getString(V_HOST);
				String name = queueitem.getString("name");
				String state = queueitem.getString(STATE);
				JSONObject nitem = new JSONObject();
				nitem.put("name", name);
				nitem.put("total", total);
				nitem.put("ready", messages_ready);
				nitem.put("unacknowledged", messages_unacknowledged);
				nitem.put(V_HOST, vhost);
				nitem.put(STATE, state);
				nArray.add(nitem);
			}
			// An unpaged list is reported as one page: all three counts equal the list length (3
			// queues give 3, 3 and 3) and page_count and page_size are both 1.
			int size = nArray.size();
			JSONObject nobject = new JSONObject();
			nobject.put(ITEM_COUNT, size);
			nobject.put(TOTAL_COUNT, size);
			nobject.put(FILTERED_COUNT, size);
			nobject.put(PAGE_COUNT, 1);
			nobject.put(PAGE_SIZE, 1);
			nobject.put(ITEMS, nArray);			
			return nobject.toJSONString();
		}else {
			JSONObject sobject = JSONObject.parseObject(result);
			// A body carrying an error key becomes an empty page with zero counts instead of a
			// failure.
			if(sobject.containsKey("error")) {
				JSONObject nobject = new JSONObject();
				nobject.put(ITEM_COUNT,0);
				nobject.put(TOTAL_COUNT,0);
				nobject.put(PAGE_COUNT, 1);
				nobject.put(PAGE_SIZE, 1);
				nobject.put(FILTERED_COUNT, 0);
				JSONArray nArray = new JSONArray();
				nobject.put(ITEMS, nArray);
				return nobject.toJSONString();
			}
			// Paging counts are copied as strings from the API's own values, unlike the numeric
			// counts built in the other two branches.
			String item_count = sobject.getString(ITEM_COUNT);
			String total_count = sobject.getString(TOTAL_COUNT);
			String page_count = sobject.getString(PAGE_COUNT);
			String page_size = sobject.getString(PAGE_SIZE);
			String filtered_count = sobject.getString(FILTERED_COUNT);
			JSONArray itemsArray = sobject.getJSONArray(ITEMS);
			JSONObject nobject = new JSONObject();
			nobject.put(ITEM_COUNT,item_count);
			nobject.put(TOTAL_COUNT,total_count);
			nobject.put(PAGE_COUNT, page_count);
			nobject.put(PAGE_SIZE, page_size);
			nobject.put(FILTERED_COUNT, filtered_count);
			JSONArray nArray = new JSONArray();
			for(int i=0;i<itemsArray.size();i++) {
				JSONObject queueitem = (JSONObject)itemsArray.get(i);
				String total = queueitem.getString("messages");
				String messages_ready = queueitem.getString("messages_ready");
				String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
				String vhost = queueitem.getString(V_HOST);
				String name = queueitem.getString("name");
				String state = queueitem.getString(STATE);
				
				JSONObject nitem = new JSONObject();
				nitem.put("name", name);
				nitem.put("total", total);
				nitem.put("ready", messages_ready);
				nitem.put("unacknowledged", messages_unacknowledged);
				nitem.put(V_HOST, vhost);
				nitem.put(STATE, state);
				
				nArray.add(nitem);
			}			
			nobject.put(ITEMS, nArray);
			return nobject.toJSONString();
		}
	}
}
