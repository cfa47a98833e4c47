/*
 * Runs an in-process RocketMQ name server and one broker on free local ports with a temporary
 * store, then checks RocketmqMgrHandler against it, both directly and through the eye HTTP server.
 * Setup creates five topics with two queues each, sends 5 messages to eye_audit and 1 to
 * other_topic, and keeps the broker, admin client and producer in static fields that all tests
 * share. Before each test the "mq.server" property points at this name server with vhost "eye_",
 * and the tests rely on it to reach the broker. Message counts add up across tests, and eye_orders
 * stays empty until the consumer test sends to it.
 */
package kd.bos.eye.api.mq.rocketmq.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kd.bos.exception.KDException;
import kd.bos.eye.EyeServer;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqProcessorTest;
import kd.bos.eye.api.mq.rocketmq.vo.RocketmqConsumerDataVO;
import kd.bos.eye.api.mq.rocketmq.vo.RocketmqStatusDataVO;
import kd.bos.eye.api.mq.support.vo.MqConsumerDataVO;
import kd.bos.eye.api.mq.support.vo.MqConsumerVO;
import kd.bos.eye.api.mq.support.vo.MqEyeMeta;
import kd.bos.eye.api.mq.support.vo.MqStatusDataVO;
import kd.bos.eye.api.mq.support.vo.MqStatusVO;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RocketmqMgrHandlerTest {
    private static NamesrvController namesrv;
    private static BrokerController broker;
    private static DefaultMQAdminExt admin;
    private static DefaultMQProducer producer;
    /**
     * Server setting in line-based key=value form: host, name server port, and the vhost "eye_"
     * that the listing test expects to pick out which topics are shown.
     */
    private static String server;

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own handler;
     * only the static broker state carries over.
     */
    private final RocketmqMgrHandler handler = new RocketmqMgrHandler();

    /**
     * Binds an OS-chosen port, reads it, and closes the socket before returning so the caller's
     * server can bind the same port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startRocketmq() throws Exception {
        NettyServerConfig namesrvServer = new NettyServerConfig();
        // Each server takes a free port rather than its fixed default port.
        namesrvServer.setListenPort(freePort());
        namesrv = new NamesrvController(new NamesrvConfig(), namesrvServer, new NettyClientConfig());
        namesrv.initialize();
        namesrv.start();
        String namesrvAddr = "127.0.0.1:" + namesrvServer.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(freePort());
        MessageStoreConfig store = new MessageStoreConfig();
        // The store lives in a new temp directory, so each run starts with no old topics or
        // offsets.
        File dir = Files.createTempDirectory("eye-rocketmq").toFile();
        store.setStorePathRootDir(dir.getPath());
        store.setStorePathCommitLog(dir.getPath() + "/commitlog");
        // A 1 MiB commit-log file keeps the temp store small, next to the much larger default
        // mapped file size.
        store.setMappedFileSizeCommitLog(1024 * 1024);
        // The HA listener is one more port the broker opens, so it also gets a free one.
        store.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
        // initialize() reports failure by returning false, so it is asserted before start is
        // called.
        assertTrue(broker.initialize());
        broker.start();

        server = "host=127.0.0.1\nport=" + namesrvServer.getListenPort() + "\nvhost=eye_";
        admin = new DefaultMQAdminExt();
        admin.setNamesrvAddr(namesrvAddr);
        admin.start();
        // Four topics belong to the "eye_" vhost, counting the retry and dead-letter topics for
        // eye_x, and other_topic lies outside it; the listing test expects exactly those four.
        for (String topic : new String[] { "eye_orders", "eye_audit", "%RETRY%eye_x", "%DLQ%eye_x", "other_topic" }) {
            // TopicConfig(name, 2, 2, 6) gives two read queues and two write queues, with
            // permission 6 meaning readable and writable, so status and consumer lists have two
            // rows per topic.
            admin.createAndUpdateTopicConfig("127.0.0.1:" + brokerServer.getListenPort(), new TopicConfig(topic, 2, 2, 6));
        }
        // New topics become routable only once the broker's registration reaches the name server,
        // so sending waits until routes for both target topics are visible.
        waitFor(() -> {
            try {
                return admin.examineTopicRouteInfo("eye_audit") != null && admin.examineTopicRouteInfo("other_topic") != null;
            } catch (Exception e) {
                return false;
            }
        });
        producer = new DefaultMQProducer("test_producer");
        producer.setNamesrvAddr(namesrvAddr);
        producer.start();
        // The 5 eye_audit messages are spread over its two queues; the status test checks this
        // total.
        send("eye_audit", 5);
        send("other_topic", 1);
    }

    private static void send(String topic, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            producer.send(new Message(topic, ("m" + i).getBytes()));
        }
    }

    @AfterClass
    public static void stopRocketmq() {
        // Clients are shut down before the broker, and the broker before the name server.
        producer.shutdown();
        admin.shutdown();
        broker.shutdown();
        namesrv.shutdown();
    }

    @Before
    public void setServer() {
        // Reset before every test because unreachableNameServerGivesKDException overwrites the
        // property with a dead port; without the reset, later tests could not connect.
        System.setProperty("mq.server", server);
    }

    @Test
    public void metaDeclaresTopicColumnAndOperations() {
        MqEyeMeta meta = handler.getMqMeta();
        assertEquals("rocketmq", meta.getMqType());
        assertFalse(meta.isApiPage());
        assertEquals("topic", meta.getQueueFields().get(0).getKey());
        // Operations are read by position: status must come first and consumers second.
        assertEquals("status consumers", meta.getOperations().get(0).getKey() + " " + meta.getOperations().get(1).getKey());
    }

    @Test
    public void queueListKeepsVhostTopicsAndFiltersByName() throws Exception {
        // Port 0 lets the server bind a free port, which is then read back from its address to
        // build the request URL.
        HttpServer eye = EyeServer.start(0);
        try {
            String base = "http://127.0.0.1:" + eye.getAddress().getPort() + "/mq/queues?page_size=3";
            JSONObject all = JSONObject.parseObject(RabbitmqProcessorTest.get(base).substring(4));
            Set<String> topics = new TreeSet<>();
            all.getJSONArray("items").forEach(item -> topics.add(((JSONObject) item).getString("topic")));
            // A TreeSet sorts the names, so the check does not depend on the order in which the
            // handler returns them.
            assertEquals("[%DLQ%eye_x, %RETRY%eye_x, eye_audit, eye_orders]", topics.toString());
            // Expected: 4 topics in total and after filtering, 4 items, page size 3, and 4 / 3
            // rounded up gives 2 pages.
            assertEquals("4 4 4 3 2", all.getString("total_count") + " " + all.getString("filtered_count") + " "
                    + all.getString("item_count") + " " + all.getString("page_size") + " " + all.getString("page_count"));

            // name=audit keeps only eye_audit: the total stays 4, filtered is 1, and that fills 1
            // page.
            JSONObject audit = JSONObject.parseObject(RabbitmqProcessorTest.get(base + "&name=audit").substring(4));
            assertEquals("4 1 1", audit.getString("total_count") + " " + audit.getString("filtered_count") + " "
                    + audit.getString("page_count"));
            // The name matches part of a topic name, so eye_x hits both %RETRY%eye_x and
            // %DLQ%eye_x, giving 2.
            JSONObject retry = JSONObject.parseObject(RabbitmqProcessorTest.get(base + "&name=eye_x").substring(4));
            assertEquals(2, retry.getIntValue("filtered_count"));
        } finally {
            eye.stop(0);
        }
    }

    @Test
    public void statusGivesOffsetsSortedByQueueId() {
        MqStatusVO status = handler.status("eye_audit");
        // Four status columns and two rows, one per queue of eye_audit.
        assertEquals(4, status.getStatusFields().size());
        List<MqStatusDataVO> items = status.getItems();
        assertEquals(2, items.size());
        long messages = 0;
        // Row i must carry queue id i, which checks the ascending sort; on the fresh store every
        // min offset is 0.
        for (int i = 0; i < items.size(); i++) {
            RocketmqStatusDataVO row = (RocketmqStatusDataVO) items.get(i);
            assertEquals(i, row.getQueueId());
            assertEquals(0, row.getMinOffset());
            messages += row.getMaxOffset();
            // A queue that got none of the 5 messages is not checked; only queues with max offset
            // above 0 must show a yyyy-MM-dd HH:mm:ss time.
            if (row.getMaxOffset() > 0) {
                assertTrue(row.getLastUpdateTimeStamp(), row.getLastUpdateTimeStamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            }
        }
        // Max offsets must sum to the 5 messages sent in setup, however the producer spread them
        // over the queues.
        assertEquals(5, messages);
    }

    @Test
    public void consumersShowOffsetsClientAndOfflineGroup() throws Exception {
        // With no group consuming eye_audit, the list still declares 8 columns, but items is null.
        MqConsumerVO nobody = handler.consumers("eye_audit");
        assertEquals(8, nobody.getConsumersFields().size());
        assertNull(nobody.getItems());

        send("eye_orders", 4);
        CountDownLatch consumed = new CountDownLatch(4);
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("test_group");
        consumer.setNamesrvAddr(admin.getNamesrvAddr());
        // The messages were sent before this group existed, so it must start from the first offset
        // to see them; the latch waits for all 4.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe("eye_orders", "*");
        consumer.registerMessageListener((org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently) (msgs, context) -> {
            msgs.forEach(m -> consumed.countDown());
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        // Fails if the 4 messages are not consumed within 60 seconds.
        assertTrue(consumed.await(60, TimeUnit.SECONDS));
        // Client ids show up only after the consumer has reported in, so this polls. An empty
        // rows() list also passes allMatch, and the size check below catches that case.
        waitFor(() -> rows().stream().allMatch(row -> row.getConsumerClient() != null && !row.getConsumerClient().isEmpty()));
        List<RocketmqConsumerDataVO> online = rows();
        // One row per queue of eye_orders; the first row must be queue 0 of broker-a under
        // test_group.
        assertEquals(2, online.size());
        assertEquals("test_group broker-a 0", online.get(0).getSubscriptionGroup() + " " + online.get(0).getBroker() + " "
                + online.get(0).getQueueId());

        // After shutdown, 3 more messages arrive with nobody consuming, so the lag should reach 3
        // while the client column turns empty.
        consumer.shutdown();
        send("eye_orders", 3);
        // once shut down the group is offline (206): rows stay, with an empty client
        waitFor(() -> rows().stream().mapToLong(RocketmqConsumerDataVO::getDiffTotal).sum() == 3
                && rows().stream().allMatch(row -> "".equals(row.getConsumerClient())));
        // Each row's lag must equal its broker offset minus its committed consumer offset.
        for (RocketmqConsumerDataVO row : rows()) {
            assertEquals(row.getBrokerOffset() - row.getConsumerOffset(), row.getDiffTotal());
        }
        // Broker offsets total 7: the 4 consumed messages plus the 3 sent after shutdown.
        assertEquals(7, rows().stream().mapToLong(RocketmqConsumerDataVO::getBrokerOffset).sum());
    }

    /**
     * Null items, as when no group consumes the topic, becomes an empty list so callers can stream
     * it.
     */
    private List<RocketmqConsumerDataVO> rows() {
        List<MqConsumerDataVO> items = handler.consumers("eye_orders").getItems();
        return items == null ? Collections.emptyList() : items.stream().map(RocketmqConsumerDataVO.class::cast).toList();
    }

    /**
     * Polls up to 60 times at 500 ms each, about 30 seconds, then asserts once more so that a
     * condition still false fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void unreachableNameServerGivesKDException() throws Exception {
        // A port from freePort has nothing listening on it, so the name server cannot be reached.
        System.setProperty("mq.server", "host=127.0.0.1\nport=" + freePort());
        try {
            handler.queueList(Collections.singletonMap("page_size", "10"));
            fail();
        } catch (KDException e) {
            // The handler must wrap the failure in KDException with this exact message rather than
            // let a client exception escape.
            assertEquals("error when RocketmqMgrHandler fetchAllTopicList", e.getMessage());
        }
    }
}
