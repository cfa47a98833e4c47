package kd.bos.eye.api.mq.rabbit.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import kd.bos.exception.KDException;
import kd.bos.eye.EyeServer;
import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuesAction;
import kd.bos.eye.api.speedtest.mq.RabbitMqSpeedTest;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RabbitmqProcessorTest {
	/**
	 * Connection settings as properties text, one per line. No web port is given, so ConfigPicker
	 * derives it from port.
	 */
	private static final String SERVER = "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/\n";

	private Channel channel;

	@Before
	public void setUp() throws IOException {
		System.setProperty("mq.server", SERVER);
		// RabbitmqFactory reads the property named here, so that property must be set on the line
		// before.
		channel = RabbitmqFactory.getConnection("mq.server").createChannel();
	}

	@After
	public void tearDown() throws Exception {
		// Restored because some tests replace or clear mq.server, and the change would otherwise
		// carry into the next test.
		System.setProperty("mq.server", SERVER);
		channel.close();
	}

	public static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A non-200 reply keeps its body on the error stream. The returned text starts with the
		// three-digit status and a space, which callers strip with substring(4).
		try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
			return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void queueListThroughEyeServer() throws Exception {
		// Deleted first, so queues left over from an aborted run cannot change the counts asserted
		// below.
		channel.queueDelete("eyetest.a");
		channel.queueDelete("eyetest.b");
		channel.queueDeclare("eyetest.a", false, false, false, null);
		channel.queueDeclare("eyetest.b", false, false, false, null);
		// The default exchange routes by queue name, so eyetest.a ends up holding two messages and
		// eyetest.b none.
		channel.basicPublish("", "eyetest.a", null, "1".getBytes());
		channel.basicPublish("", "eyetest.a", null, "2".getBytes());
		HttpServer server = EyeServer.start(0);
		try {
			// %2F is the encoded default vhost "/". name=eyetest limits the list to this test's
			// queues.
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/mq/rabbit/queues?vhost=%2F&name=eyetest";
			JSONObject reply = null;
			// the management API refreshes its message counts every few seconds
			for (int i = 0; i < 40; i++) {
				// sort=name with asc=asc puts eyetest.a first. The loop stops once its total
				// reaches 2, after at most 40 tries 500 ms apart, about 20 s.
				String body = get(base + "&page=1&page_size=10&sort=name&asc=asc");
				assertTrue(body, body.startsWith("200 "));
				reply = JSONObject.parseObject(body.substring(4));
				if ("2".equals(reply.getJSONArray("items").getJSONObject(0).getString("total"))) {
					break;
				}
				Thread.sleep(500);
			}
			assertEquals("2", reply.getString("total_count"));
			assertEquals("eyetest.a", reply.getJSONArray("items").getJSONObject(0).getString("name"));
			JSONObject a = reply.getJSONArray("items").getJSONObject(0);
			// Nothing consumes, so both messages are ready and none is unacknowledged. The vhost
			// comes back decoded as "/".
			assertEquals("2 2 0 /", a.getString("total") + " " + a.getString("ready") + " "
					+ a.getString("unacknowledged") + " " + a.getString("vhost"));
			assertEquals("0", reply.getJSONArray("items").getJSONObject(1).getString("total"));

			// Reverse name order with one row per page. The 2 matching queues give 2 pages and
			// item_count 1, and eyetest.b comes first.
			reply = JSONObject.parseObject(get(base + "&page=1&page_size=1&sort=name&asc=desc").substring(4));
			assertEquals("1 2 2", reply.getString("item_count") + " " + reply.getString("filtered_count") + " "
					+ reply.getString("page_count"));
			assertEquals("eyetest.b", reply.getJSONArray("items").getJSONObject(0).getString("name"));

			// a page out of range is an error reply: an empty page
			reply = JSONObject.parseObject(get(base + "&page=9&page_size=10").substring(4));
			assertEquals(0, reply.getIntValue("total_count"));
			assertTrue(reply.getJSONArray("items").isEmpty());
		} finally {
			// The finally block runs even when an assertion fails, so the server and the queues do
			// not outlive the test.
			server.stop(0);
			channel.queueDelete("eyetest.a");
			channel.queueDelete("eyetest.b");
		}
	}

	@Test
	public void deleteRemovesTheQueue() throws Exception {
		channel.queueDeclare("eyetest.del", false, false, false, null);
		// Passing null works because the overridden getApi ignores its action and returns a fixed
		// path.
		deleteProcessor().process(null);
		try (Channel probe = RabbitmqFactory.getConnection("mq.server").createChannel()) {
			// A passive declare throws IOException for a missing queue. fail throws
			// AssertionError, which this catch does not swallow, so a queue that survives fails
			// the test.
			probe.queueDeclarePassive("eyetest.del");
			fail("queue still there");
		} catch (IOException expected) {
			// the passive declare fails with 404: the queue is gone
		}
	}

	@Test
	public void deleteGoesOverHttpsWhenWebSslIsOn() throws IOException {
		// A loopback listener on a free port receives the management connection, so the first byte
		// the client sends can be inspected.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// webport points the processor at the listener, and web.ssl.enable switches it to
			// HTTPS.
			System.setProperty("mq.server", SERVER + "webport=" + listener.getLocalPort() + "\nweb.ssl.enable=true\n");
			// Runs asynchronously because the client waits for a handshake reply that the listener
			// never sends. The future's result is ignored.
			CompletableFuture.runAsync(() -> deleteProcessor().process(null));
			try (Socket socket = listener.accept()) {
				// a TLS handshake record starts with 22, a plain request with "DELETE"
				assertEquals(22, socket.getInputStream().read());
			}
		}
	}

	/**
	 * An anonymous subclass can override the package-private getApi and buildJson only because
	 * this test sits in the processor package.
	 */
	private static AbstractRabbitmqDeleteActionProcessor deleteProcessor() {
		return new AbstractRabbitmqDeleteActionProcessor() {
			@Override
			String getApi(RabbitmqAction mqAction) {
				return "/api/queues/%2F/eyetest.del";
			}

			@Override
			String buildJson(String result) {
				return result;
			}
		};
	}

	@Test
	public void speedTestPublishesOneMessage() throws Exception {
		// QueueManager's real name for queue demo_queue of app demo. The assertion below expects
		// the speed test's one message in it.
		String queue = QueueManager.getRealQueueName("demo", "demo_queue");
		channel.queueDeclare(queue, false, false, false, null);
		channel.queuePurge(queue);
		new RabbitMqSpeedTest().doTest();
		// The short wait lets the broker count the published message before the passive declare
		// reads the count.
		Thread.sleep(200);
		assertEquals(1, channel.queueDeclarePassive(queue).getMessageCount());
		channel.queueDelete(queue);
	}

	@Test
	public void buildJsonReducesArrayAndErrorReplies() {
		RabbitmqQueuesActionProcessor processor = new RabbitmqQueuesActionProcessor();
		// A leading space before the array is accepted. Two items give item_count, total_count and
		// filtered_count 2, with page_count and page_size 1.
		JSONObject array = JSONObject.parseObject(processor.buildJson(
				" [{\"name\":\"q1\",\"messages\":3,\"messages_ready\":2,\"messages_unacknowledged\":1,\"vhost\":\"/\",\"state\":\"running\"},{\"name\":\"q2\"}]"));
		assertEquals("2 2 2 1 1", array.getString("item_count") + " " + array.getString("total_count") + " "
				+ array.getString("filtered_count") + " " + array.getString("page_count") + " " + array.getString("page_size"));
		JSONObject q1 = array.getJSONArray("items").getJSONObject(0);
		// The counts are renamed: messages becomes total, messages_ready becomes ready and
		// messages_unacknowledged becomes unacknowledged.
		assertEquals("q1 3 2 1 running", q1.getString("name") + " " + q1.getString("total") + " " + q1.getString("ready")
				+ " " + q1.getString("unacknowledged") + " " + q1.getString("state"));

		// An error object reduces to zero counts with page_count 1 instead of failing.
		JSONObject error = JSONObject.parseObject(processor.buildJson("{\"error\":\"Object Not Found\",\"reason\":\"Not Found\"}"));
		assertEquals("0 0 0 1", error.getString("item_count") + " " + error.getString("total_count") + " "
				+ error.getString("filtered_count") + " " + error.getString("page_count"));
	}

	@Test
	public void getApiAddsSortOnlyWhenGiven() {
		RabbitmqQueuesActionProcessor processor = new RabbitmqQueuesActionProcessor();
		// A null vhost becomes %2F and a null name an empty name=. Sort parameters are added only
		// when sort is given. asc "asc" gives sort_reverse=false and a null asc gives true.
		assertEquals("/api/queues/%2F?page=2&page_size=5&name=",
				processor.getApi(new RabbitmqQueuesAction(null, 2, 5, null, null, "asc")));
		assertEquals("/api/queues/v1?page=1&page_size=5&name=q&sort=name&sort_reverse=false",
				processor.getApi(new RabbitmqQueuesAction("v1", 1, 5, "q", "name", "asc")));
		assertEquals("/api/queues/%2F?page=1&page_size=5&name=&sort=messages&sort_reverse=true",
				processor.getApi(new RabbitmqQueuesAction("/", 1, 5, "", "messages", null)));
	}

	@Test
	public void configPickerDerivesWebPortAndAddress() {
		// Without webport the web port is the AMQP port plus 10000, so 5672 gives 15672.
		assertEquals("15672", pick("host=h\nport=5672").getWebPort());
		assertEquals("h:5672", pick("host=h\nport=5672").getAddress());
		// With host:port pairs the first pair's port is used, so 5673 gives 15673. The address is
		// the host list unchanged.
		assertEquals("15673", pick("host=h1:5673,h2:5675").getWebPort());
		assertEquals("h1:5673,h2:5675", pick("host=h1:5673,h2:5675").getAddress());
		assertEquals("8080", pick("host=h\nport=5672\nwebport=8080").getWebPort());
		assertEquals("a:1", pick("host=h\nport=5672\naddress=a:1").getAddress());
		// IPv6 preference is turned on for the bracketed cases, then cleared in finally so later
		// tests see the default.
		System.setProperty("java.net.preferIPv6Addresses", "true");
		try {
			assertEquals("15675", pick("host=[fe80::1%17]:5675,[fe80::2%17]:5673").getWebPort());
			// A bare IPv6 host is put in brackets before the port is appended.
			assertEquals("[fe80::1]:5672", pick("host=fe80::1\nport=5672").getAddress());
		} finally {
			System.clearProperty("java.net.preferIPv6Addresses");
		}
	}

	private static ConfigPicker pick(String server) {
		System.setProperty("mq.server", server);
		return new ConfigPicker();
	}

	@Test
	public void certificateSettingsMustBePresent() {
		// With both SSL flags on, the certificate settings become required. Each call below adds
		// one more setting, so the next missing one is reported, in the order client path, trust
		// path, key password, trust password.
		String ssl = SERVER + "web.ssl.enable=true\nweb.certificate.enable=true\n";
		String client = "ssl.certificate.clientPath=pom.xml\n";
		String trust = "ssl.certificate.trustPath=pom.xml\n";
		assertMissing(ssl, "ssl.certificate.clientPath can't be empty.");
		assertMissing(ssl + client, "ssl.certificate.trustPath can't be empty.");
		assertMissing(ssl + client + trust, "ssl.certificate.keyPassword can't be empty.");
		assertMissing(ssl + client + trust + "ssl.certificate.keyPassword=k\n", "ssl.certificate.trustPassword can't be empty.");
	}

	private static void assertMissing(String server, String message) {
		try {
			new RabbitmqQueuesActionProcessor().invoke(pick(server), "guest", "guest", "127.0.0.1", 15672,
					new RabbitmqQueuesAction(null, 1, 1, null, null, null));
			fail(message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void harmlessMistakesGiveKDException() {
		System.clearProperty("mq.server");
		try {
			new RabbitmqQueuesActionProcessor().process(new RabbitmqQueuesAction(null, 1, 1, null, null, null));
			fail();
		} catch (KDException e) {
			assertEquals("rabbit server not config for mq.server", e.getMessage());
		}
		// Web port 1 gives a KDException whose message ends by naming that port.
		System.setProperty("mq.server", SERVER + "webport=1\n");
		try {
			new RabbitmqQueuesActionProcessor().process(new RabbitmqQueuesAction(null, 1, 1, null, null, null));
			fail();
		} catch (KDException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("please check web-api-port[1] is available"));
		}
	}
}
