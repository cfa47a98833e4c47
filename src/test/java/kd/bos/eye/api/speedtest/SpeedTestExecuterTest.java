/*
 * Checks the speed-test code against a Curator TestingServer ZooKeeper and a local HTTP server
 * that answers every path with 200 and no body, with Redis, PostgreSQL and RabbitMQ expected on
 * their default local ports. Settings are system properties, and all seven are cleared before each
 * test, so each test sees only the services it sets; the executer reports one result per service
 * set. Tests cover the /speedtest endpoint, failures reported as -1 within a time limit, the
 * time-to-status thresholds, single Redis and ZooKeeper commands that must leave nothing behind,
 * and how configUrl chooses the tester.
 */
package kd.bos.eye.api.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import kd.bos.eye.EyeServer;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqProcessorTest;
import kd.bos.eye.api.speedtest.configservice.ConfigServiceTesterCreator;
import kd.bos.eye.api.speedtest.configservice.ZKSpeedTest;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class SpeedTestExecuterTest {
    /**
     * clearSettings wipes these before each test, so a property set by one test cannot add a
     * service to another.
     */
    private static final String[] SETTINGS = { "redis.url", "configUrl", "db.url", "db.user", "mq.server", "mc.url", "fileserver.url" };
    private static TestingServer zookeeper;
    private static HttpServer http;
    private static String httpBase;

    @BeforeClass
    public static void startServices() throws Exception {
        // true starts the server at once; its connect string serves both as configUrl and for
        // Curator clients.
        zookeeper = new TestingServer(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // A length of -1 sends no body, so any path, such as /mc or /fs, gets a bare 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        httpBase = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterClass
    public static void stopServices() throws Exception {
        http.stop(0);
        zookeeper.close();
    }

    @Before
    public void clearSettings() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
    }

    @Test
    public void executerTimesEveryConfiguredService() throws Exception {
        // Redis, PostgreSQL and RabbitMQ point at local default ports, so this test expects those
        // services to be running; MC and the file server hit the local HTTP server.
        System.setProperty("redis.url", "127.0.0.1:6379/");
        System.setProperty("configUrl", zookeeper.getConnectString());
        System.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/test");
        System.setProperty("db.user", "postgres");
        System.setProperty("mq.server", "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/");
        System.setProperty("mc.url", httpBase + "/mc?token=secret");
        System.setProperty("fileserver.url", httpBase + "/fs");
        HttpServer eye = EyeServer.start(0);
        try {
            String body = RabbitmqProcessorTest.get("http://127.0.0.1:" + eye.getAddress().getPort() + "/speedtest");
            JSONArray results = JSONArray.parseArray(body.substring(4));
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < results.size(); i++) {
                JSONObject result = results.getJSONObject(i);
                names.append(result.getString("name")).append(' ');
                // Each result needs a non-negative time and a positive status; a failed probe
                // gives -1 for both.
                assertTrue(result.toString(), result.getLongValue("timestap") >= 0 && result.getIntValue("status") > 0);
            }
            // Results come in a fixed order, Redis first and FileServer last, regardless of the
            // order in which the settings were set.
            assertEquals("Redis Zookeeper KDConnection Mq MC FileServer ", names.toString());
            // The reported URL drops the trailing slash from redis.url and the query part from
            // mc.url.
            assertEquals("127.0.0.1:6379", results.getJSONObject(0).getString("url"));
            assertEquals(httpBase + "/mc", results.getJSONObject(4).getString("url"));
        } finally {
            eye.stop(0);
        }
    }

    @Test
    public void failingServiceGivesMinusOneWithinTheWait() throws Exception {
        // Nothing is expected to listen on port 1, so both probes fail; only these two settings
        // are set, so there are exactly 2 results.
        System.setProperty("redis.url", "127.0.0.1:1");
        System.setProperty("mc.url", "http://127.0.0.1:1/mc");
        long start = System.currentTimeMillis();
        List<TestResultInfo> results = SpeedTestExecuter.test(null);
        // The whole run must end within 6.5 seconds, so a failing probe cannot hold the executer
        // for long.
        assertTrue(System.currentTimeMillis() - start < 6500);
        assertEquals(2, results.size());
        for (TestResultInfo result : results) {
            assertEquals(-1, result.getTimestap());
            assertEquals(-1, result.getStatus());
            assertTrue(result.getDes(), result.getDes().contains(",exception:"));
        }
    }

    @Test
    public void statusFollowsThresholds() {
        // The times sit on both sides of each limit: 5/6, 10/11 and 20/21.
        long[] times = { 0, 5, 6, 10, 11, 20, 21 };
        StringBuilder redis = new StringBuilder();
        StringBuilder zk = new StringBuilder();
        for (long time : times) {
            TestResultInfo info = new TestResultInfo();
            // Overriding test() to return a fixed time lets getTestResult map it to a status
            // without any network call; the same info object is overwritten each round.
            new RedisSpeedTest("h:1") {
                @Override
                public long test() {
                    return time;
                }
            }.getTestResult(info);
            redis.append(info.getStatus());
            new ZKSpeedTest("h:1", zookeeperClient(), "create", false) {
                @Override
                public long test() {
                    return time;
                }
            }.getTestResult(info);
            zk.append(info.getStatus());
        }
        // Redis: 0 to 5 gives 1, 6 to 20 gives 2, and 21 gives 3. ZooKeeper: 0 to 10 gives 1, 11
        // to 20 gives 2, and 21 gives 3.
        assertEquals("1122223", redis.toString());
        assertEquals("1111223", zk.toString());
    }

    private static CuratorFramework zookeeperClient() {
        return ZKFactory.getZKClient(zookeeper.getConnectString());
    }

    @Test
    public void singleCommandTimingsLeaveNothingBehind() throws Exception {
        // Needs Redis on 6379; after each command, the key built from this instance id and the
        // method name must be gone.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            for (String method : new String[] { "set", "get", "del" }) {
                assertTrue(new RedisSpeedTest("127.0.0.1:6379", method).test() >= 0);
                assertFalse(jedis.exists("speedtest-k-" + Instance.getInstanceId() + "-" + method));
            }
        }
        // The /eye parent must exist before the create and del timings run under it, and
        // afterwards it must have no children.
        zookeeperClient().create().forPath("/eye");
        String url = zookeeper.getConnectString() + "/eye";
        for (String method : new String[] { "create", "del" }) {
            assertTrue(new ZKSpeedTest(url, null, method, true).test() >= 0);
        }
        assertTrue(zookeeperClient().getChildren().forPath("/eye").isEmpty());
    }

    @Test
    public void configUrlTypeSelectsTester() {
        // configUrl was cleared before this test, so no config-service tester is made.
        assertTrue(new ConfigServiceTesterCreator().getTesters().isEmpty());
        System.setProperty("configUrl", "nacos:" + httpBase + "/nacos");
        // A "nacos:" prefix chooses the Nacos tester, whose URL is the rest of the setting after
        // the prefix.
        SpeedTest nacos = new ConfigServiceTesterCreator().getTesters().get(0);
        assertEquals("Nacos " + httpBase + "/nacos", nacos.getName() + " " + nacos.getUrl());
        System.setProperty("configUrl", zookeeper.getConnectString());
        // A plain ZooKeeper connect string chooses the Zookeeper tester.
        assertEquals("Zookeeper", new ConfigServiceTesterCreator().getTesters().get(0).getName());
    }
}
