/*
 * Serves the RocketMQ server configured under "mq.server" to the monitoring UI: metadata, a
 * filtered topic list, per-queue offsets of one topic, and per-group consumer lag. Each operation
 * builds an admin client through getMQAdmin, queries the cluster and maps the answers into the VO
 * types. Failures are logged and rethrown as KDException with the rocketmqException code. Listing
 * topics needs the broker's system topic list, which is read through a producer that initProducer
 * creates on first use and keeps in the defaultMQProducer field, so that client lives on across
 * calls on the same instance.
 */
package kd.bos.eye.api.mq.rocketmq.handler;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.mq.MqMgr;
import kd.bos.eye.api.mq.rocketmq.vo.RocketmqConsumerDataVO;
import kd.bos.eye.api.mq.rocketmq.vo.RocketmqListDataVO;
import kd.bos.eye.api.mq.rocketmq.vo.RocketmqStatusDataVO;
import kd.bos.eye.api.mq.support.vo.MqConsumerDataVO;
import kd.bos.eye.api.mq.support.vo.MqConsumerVO;
import kd.bos.eye.api.mq.support.vo.MqEyeMeta;
import kd.bos.eye.api.mq.support.vo.MqFieldVO;
import kd.bos.eye.api.mq.support.vo.MqListDataVO;
import kd.bos.eye.api.mq.support.vo.MqListVO;
import kd.bos.eye.api.mq.support.vo.MqStatusDataVO;
import kd.bos.eye.api.mq.support.vo.MqStatusVO;
import kd.bos.eye.enterprise.LangRes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.rocket.RocketMQTopicUtil;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.protocol.ResponseCode;
import org.apache.rocketmq.remoting.protocol.admin.ConsumeStats;
import org.apache.rocketmq.remoting.protocol.admin.OffsetWrapper;
import org.apache.rocketmq.remoting.protocol.admin.TopicOffset;
import org.apache.rocketmq.remoting.protocol.admin.TopicStatsTable;
import org.apache.rocketmq.remoting.protocol.body.Connection;
import org.apache.rocketmq.remoting.protocol.body.ConsumerConnection;
import org.apache.rocketmq.remoting.protocol.body.ConsumerRunningInfo;
import org.apache.rocketmq.remoting.protocol.body.GroupList;
import org.apache.rocketmq.remoting.protocol.body.TopicList;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

public class RocketmqMgrHandler implements MqMgr {
    private static final Log LOGGER = LogFactory.getLog(RocketmqMgrHandler.class);

    /**
     * Set only by initProducer, and only while still null, so the first getSystemTopicList call
     * creates it and later calls reuse it.
     */
    private DefaultMQProducer defaultMQProducer;

    /**
     * 获取中间件元数据
     */
    @Override
    public MqEyeMeta getMqMeta() {
        MqEyeMeta mqEyeMeta = new MqEyeMeta();
        mqEyeMeta.setMqType("rocketmq");
        mqEyeMeta.setApiNewVersion(true);
        // Paging is off here: queueList returns every matching topic in one list and only computes
        // page numbers for the UI.
        mqEyeMeta.setApiPage(false);
        // Labels come from LangRes with English defaults; the single list column is keyed "topic".
        mqEyeMeta.setQueueFields(Collections.singletonList(new MqFieldVO("topic", LangRes.get("RocketmqMgrHandler_3","Topic"))));

        // The operation keys "status" and "consumers" are the same names as this class's status
        // and consumers methods.
        mqEyeMeta.setOperations(Arrays.asList(
                new MqFieldVO("status", LangRes.get("RocketmqMgrHandler_1","Status")),
                new MqFieldVO("consumers", LangRes.get("RocketmqMgrHandler_2","Consumer"))
        ));

        return mqEyeMeta;
    }

    /**
     * A new admin client is built on every call, signed with an ACL hook made from the configured
     * username and password. A client-creation failure is logged and wrapped in KDException, so
     * callers get either the client or an exception.
     */
    private DefaultMQAdminExt getMQAdmin() {
        RocketInfo rocketInfo = getRocketInfo();
        RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
        try {
            return RocketMQTopicUtil.getAdminExt(rocketInfo, rpcHook);
        } catch (MQClientException e) {
            LOGGER.error("error when RocketmqMgrHandler getMQAdmin:", e);
            throw new KDException(BosErrorCode.rocketmqException, "error when RocketmqMgrHandler getMQAdmin", e);
        }
    }

    /**
     * 获取rocketmq配置信息
     */
    private RocketInfo getRocketInfo() {
        return RocketmqFactory.getRocketInfo("mq.server");
    }

    /**
     * 获取队列列表
     */
    @Override
    public MqListVO queueList(Map<String, String> params) {
        MqListVO mqListVO = new MqListVO();

        // The null check returns an empty list VO; fetchAllTopicList below also guards the admin
        // with requireNonNull.
        DefaultMQAdminExt mqAdmin = getMQAdmin();
        if (mqAdmin == null) {
            return mqListVO;
        }

        // System topics are not prefixed (skipSysProcess is true), but retry and dead-letter
        // topics of the vhost are kept. A missing "name" becomes "", which turns the substring
        // filter off. This call also sets total_count on mqListVO.
        TopicList topicList = fetchAllTopicList(true, false, params.getOrDefault("name", ""),
                mqListVO);
        Set<String> topicSet = topicList.getTopicList();
        List<MqListDataVO> mqListDataVOList = new ArrayList<>(topicSet.size());
        for (String tempTopic : topicSet) {
            mqListDataVOList.add(new RocketmqListDataVO(tempTopic));
        }
        mqListVO.setItems(mqListDataVOList);

        // 默认前端传递的分页信息
        int filteredCount = topicSet.size();
        mqListVO.setFiltered_count(filteredCount);

        // "page_size" must be present and numeric: a missing value makes parseInt throw, and a
        // value of 0 makes the division below throw ArithmeticException.
        int pageSize = Integer.parseInt(params.get("page_size"));
        mqListVO.setPage_size(pageSize);

        // Ceiling division: 25 topics with page size 10 gives 2 + 1 = 3 pages, while 20 topics
        // gives exactly 2.
        int pageCount = filteredCount / pageSize + ((filteredCount % pageSize) == 0 ? 0 : 1);
        mqListVO.setPage_count(pageCount);

        // item_count is the count after the name filter; total_count, set inside
        // fetchAllTopicList, counts matching topics before that filter.
        mqListVO.setItem_count(filteredCount);

        return mqListVO;
    }

    /**
     * 获取某个队列的状态
     */
    @Override
    public MqStatusVO status(String topic) {
        MqStatusVO mqStatusVO = new MqStatusVO(topic);

        // Columns are set before the admin lookup, so even the early return carries its headers.
        List<MqFieldVO> statusFields = new ArrayList<>();
        statusFields.add(new MqFieldVO("queue", LangRes.get("RocketmqMgrHandler_4","Queue")));
        statusFields.add(new MqFieldVO("minOffset", LangRes.get("RocketmqMgrHandler_5","Min Offset")));
        statusFields.add(new MqFieldVO("maxOffset", LangRes.get("RocketmqMgrHandler_6","Max Offset")));
        statusFields.add(new MqFieldVO("lastUpdateTimeStamp", LangRes.get("RocketmqMgrHandler_7","Last Update Time")));
        mqStatusVO.setStatusFields(statusFields);

        DefaultMQAdminExt mqAdmin = getMQAdmin();
        if (mqAdmin == null) {
            return mqStatusVO;
        }
        // Topic Statistics
        try {
            // The stats hold one min/max offset entry per message queue of the topic across its
            // brokers.
            TopicStatsTable topicStatsTable = mqAdmin.examineTopicStats(topic);
            Map<MessageQueue, TopicOffset> offsetTable = topicStatsTable.getOffsetTable();

            List<MqStatusDataVO> statusDataVOList = new ArrayList<>(offsetTable.size());
            for (Map.Entry<MessageQueue, TopicOffset> tempEntry : offsetTable.entrySet()) {
                MessageQueue messageQueue = tempEntry.getKey();
                TopicOffset topicOffset = tempEntry.getValue();

                RocketmqStatusDataVO mqStatusDataVO = new RocketmqStatusDataVO();
                mqStatusDataVO.setQueueId(messageQueue.getQueueId());
                mqStatusDataVO.setQueue(messageQueue.toString());
                mqStatusDataVO.setMinOffset(topicOffset.getMinOffset());
                mqStatusDataVO.setMaxOffset(topicOffset.getMaxOffset());
                // A zero timestamp is left unformatted, so the cell stays empty instead of showing
                // the 1970 epoch.
                if (topicOffset.getLastUpdateTimestamp() != 0) {
                    mqStatusDataVO.setLastUpdateTimeStamp(DateUtils.formatDateTime(new Date(topicOffset.getLastUpdateTimestamp())));
                }
                statusDataVOList.add(mqStatusDataVO);
            }
            // The same list object is sorted in place below, so the VO ends up holding the sorted
            // order.
            mqStatusVO.setItems(statusDataVOList);

            // Sorts rows by queue id ascending; queues from different brokers with the same id end
            // up next to each other. The cast holds because the loop above only adds
            // RocketmqStatusDataVO rows.
            Collections.sort(statusDataVOList, new Comparator<MqStatusDataVO>() {
                @Override
                public int compare(MqStatusDataVO o1, MqStatusDataVO o2) {
                    RocketmqStatusDataVO tempO1 = (RocketmqStatusDataVO) o1;
                    RocketmqStatusDataVO tempO2 = (RocketmqStatusDataVO) o2;
                    return tempO1.getQueueId() - tempO2.getQueueId();
                }
            });

            return mqStatusVO;
        } catch (Exception e) {
            LOGGER.error("error when RocketmqMgrHandler status:", e);
            throw new KDException(BosErrorCode.rocketmqException, "error when RocketmqMgrHandler status", e);
        }
    }

    /**
     * 队列中间件状态消费情况
     */
    @Override
    public MqConsumerVO consumers(String topic) {
        final MqConsumerVO mqConsumerVO = new MqConsumerVO(topic);

        List<MqFieldVO> consumersFields = new ArrayList<>();
        consumersFields.add(new MqFieldVO("subscriptionGroup", LangRes.get("RocketmqMgrHandler_8","Subscription Group")));
        consumersFields.add(new MqFieldVO("broker", LangRes.get("RocketmqMgrHandler_0","Broker")));
        // Reuses the "Queue" label key of the status view.
        consumersFields.add(new MqFieldVO("queueId", LangRes.get("RocketmqMgrHandler_4","Queue")));
        consumersFields.add(new MqFieldVO("consumerClient",LangRes.get("RocketmqMgrHandler_9","Consumer Terminal")));
        consumersFields.add(new MqFieldVO("brokerOffset", LangRes.get("RocketmqMgrHandler_10","Broker Offset")));
        consumersFields.add(new MqFieldVO("consumerOffset", LangRes.get("RocketmqMgrHandler_11","Consumer Offset")));
        consumersFields.add(new MqFieldVO("diffTotal", LangRes.get("RocketmqMgrHandler_12","Difference")));
        consumersFields.add(new MqFieldVO("lastTimeStamp", LangRes.get("RocketmqMgrHandler_13","Last Time")));
        mqConsumerVO.setConsumersFields(consumersFields);

        DefaultMQAdminExt mqAdmin = getMQAdmin();
        if (mqAdmin == null) {
            return mqConsumerVO;
        }
        try {
            //当前topic消费组信息
            GroupList groupList = mqAdmin.queryTopicConsumeByWho(topic);
            // With no consuming groups the VO is returned with columns only and no items set.
            if (CollectionUtils.isEmpty(groupList.getGroupList())) {
                return mqConsumerVO;
            }

            List<MqConsumerDataVO> consumerDataVOList = new ArrayList<>();
            // The list is attached before it is filled; rows added in the loop below therefore
            // appear in the result.
            mqConsumerVO.setItems(consumerDataVOList);
            for (String groupName : groupList.getGroupList()) {
                // The stats for each group are fetched once and used both for the queue list and
                // for the offsets below.
                ConsumeStats consumeStats = mqAdmin.examineConsumeStats(groupName, topic);
                // Keeps only queues of the requested topic; a blank topic keeps every queue in the
                // group's offset table.
                List<MessageQueue> mqList = Lists.newArrayList(Iterables.filter(consumeStats.getOffsetTable().keySet(), new Predicate<MessageQueue>() {
                    @Override
                    public boolean apply(MessageQueue o) {
                        return StringUtils.isBlank(topic) || o.getTopic().equals(topic);
                    }
                }));
                // MessageQueue's natural order, so rows of a group come out grouped by broker and
                // queue.
                Collections.sort(mqList);

                // Maps each queue to the client id that currently holds it. If two clients report
                // the same queue, the one handled last wins.
                Map<MessageQueue, String> resultMap = new HashMap<>();
                try {
                    ConsumerConnection consumerConnection = mqAdmin.examineConsumerConnectionInfo(groupName);
                    for (Connection connection : consumerConnection.getConnectionSet()) {
                        String clientId = connection.getClientId();
                        ConsumerRunningInfo consumerRunningInfo = mqAdmin.getConsumerRunningInfo(groupName, clientId, false);
                        for (MessageQueue messageQueue : consumerRunningInfo.getMqTable().keySet()) {
                            resultMap.put(messageQueue, clientId);
                        }
                    }
                } catch (MQBrokerException mqBrokerException) {
                    // Only broker exceptions are caught here. For CONSUMER_NOT_ONLINE every queue
                    // maps to "", so the client cell is blank. Other broker codes leave the map
                    // empty, so clients become null. Any other exception type falls through to the
                    // outer catch and aborts the whole call.
                    if (mqBrokerException.getResponseCode() == ResponseCode.CONSUMER_NOT_ONLINE) {
                        for (MessageQueue mq : mqList) {
                            resultMap.put(mq, "");
                        }
                    }
                }

                RocketmqConsumerDataVO rocketmqConsumerDataVO = null;
                for (MessageQueue mq : mqList) {
                    // The lookup cannot miss, because mqList was built from this same table's
                    // keys.
                    OffsetWrapper offsetWrapper = consumeStats.getOffsetTable().get(mq);
                    rocketmqConsumerDataVO = new RocketmqConsumerDataVO();
                    consumerDataVOList.add(rocketmqConsumerDataVO);

                    rocketmqConsumerDataVO.setSubscriptionGroup(groupName);
                    rocketmqConsumerDataVO.setBroker(mq.getBrokerName());
                    rocketmqConsumerDataVO.setQueueId(mq.getQueueId());
                    // Null when no online client reported this queue.
                    rocketmqConsumerDataVO.setConsumerClient(resultMap.get(mq));
                    rocketmqConsumerDataVO.setBrokerOffset(offsetWrapper.getBrokerOffset());
                    rocketmqConsumerDataVO.setConsumerOffset(offsetWrapper.getConsumerOffset());
                    // Lag per queue, for example broker offset 120 and consumer offset 100 give
                    // 20.
                    rocketmqConsumerDataVO.setDiffTotal(offsetWrapper.getBrokerOffset() - offsetWrapper.getConsumerOffset());
                    if (offsetWrapper.getLastTimestamp() != 0) {
                        rocketmqConsumerDataVO.setLastTimeStamp(DateUtils.formatDateTime(new Date(offsetWrapper.getLastTimestamp())));
                    }

                }

            }

            return mqConsumerVO;
        } catch (Exception e) {
            LOGGER.error("error when RocketmqMgrHandler consumers:", e);
            // Unlike the other methods, the cause is only logged, not attached to the thrown
            // KDException.
            throw new KDException(BosErrorCode.rocketmqException, "error when RocketmqMgrHandler consumers");
        }
    }

    /**
     * Returns the cluster's topics reduced to those of the configured vhost, optionally with
     * retry/DLQ and marked system topics. topicName is a substring filter, and "" turns it off.
     * Writes the pre-filter match count into mqListVO.total_count.
     */
    public TopicList fetchAllTopicList(boolean skipSysProcess, boolean skipRetryAndDlq, String topicName,
                                       MqListVO mqListVO) {
        try {
            RocketInfo rocketInfo = getRocketInfo();
            // If getMQAdmin returned null, requireNonNull throws, and the catch below wraps that
            // in KDException.
            TopicList allTopics = Objects.requireNonNull(this.getMQAdmin()).fetchTopicsByCLuster(rocketInfo.getClustername());
            // Atomic holders are used because the lambdas below cannot assign local variables.
            AtomicInteger totalCount = new AtomicInteger();

            TopicList sysTopics = getSystemTopicList();
            AtomicReference<String> currSysTopic = new AtomicReference<>();

            // In this sequential stream each topic passes through map and then immediately through
            // filter, so currSysTopic always refers to the topic being filtered. When
            // skipSysProcess is false, map prefixes system topics with "%SYS%" and sets that flag.
            Set<String> topics = allTopics.getTopicList().stream().map(topic -> {
                if (!skipSysProcess && sysTopics.getTopicList().contains(topic)) {
                    topic = String.format("%s%s", "%SYS%", topic);
                    currSysTopic.set(topic);
                }
                return topic;
            }).filter(topic -> {
                // With vhost "dev" and topicName "order": "dev_order_x" is counted and kept,
                // "dev_user" is counted but dropped, "%RETRY%dev_g" is counted but dropped, and
                // "other" is neither, giving a total of 3 and 1 kept.
                if (topic.startsWith(rocketInfo.getVhost())) {
                    totalCount.getAndIncrement();
                    if (StringUtils.isNotEmpty(topicName)) {
                        return topic.contains(topicName);
                    }
                    return true;
                } else if (!skipSysProcess && (currSysTopic.get() != null)) {
                    totalCount.getAndIncrement();
                    currSysTopic.set(null);
                    return true;
                } else if (!skipRetryAndDlq) {
                    // Retry and dead-letter topics count only when their name follows the prefix
                    // with this vhost.
                    boolean isRetryOrDLQ = topic.startsWith("%RETRY%" + rocketInfo.getVhost()) ||
                            topic.startsWith("%DLQ%" + rocketInfo.getVhost());
                    if (isRetryOrDLQ) {
                        totalCount.getAndIncrement();
                        if (StringUtils.isNotEmpty(topicName)) {
                            return topic.contains(topicName);
                        }
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }).collect(Collectors.toSet());

            // The set inside the fetched TopicList is refilled in place, and that same object is
            // returned.
            allTopics.getTopicList().clear();
            allTopics.getTopicList().addAll(topics);

            mqListVO.setTotal_count(totalCount.get());
            return allTopics;
        } catch (Exception e) {
            LOGGER.error("error when RocketmqMgrHandler fetchAllTopicList:", e);
            throw new KDException(BosErrorCode.rocketmqException, "error when RocketmqMgrHandler fetchAllTopicList", e);
        }
    }

    private TopicList getSystemTopicList() {
        this.initProducer();
        try {
            // Reads the system topic list through the producer's client API with a 20000 ms
            // timeout.
            return this.defaultMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl().getSystemTopicList(20000L);
        } catch (Exception ex) {
            LOGGER.error("error when RocketmqMgrHandler getSystemTopicList:", ex);
            throw new KDException(BosErrorCode.rocketmqException, "error when RocketmqMgrHandler getSystemTopicList", ex);
        }
    }

    private void initProducer() {
        if (defaultMQProducer == null) {
            try {
                RocketInfo rocketInfo = getRocketInfo();
                // The cast expects ProducerFactory to hand back a DefaultMQProducer; any other
                // type throws and is wrapped below, and the field then stays null, so the next
                // call tries again.
                defaultMQProducer = (DefaultMQProducer) ProducerFactory.getProducer("demo", "demo_queue", rocketInfo);
            } catch (Exception e) {
                LOGGER.error("error when RocketmqMgrHandler initProducer:", e);
                throw new KDException(BosErrorCode.rocketmqException, "error when RocketmqMgrHandler initProducer", e);
            }
        }
    }
}
