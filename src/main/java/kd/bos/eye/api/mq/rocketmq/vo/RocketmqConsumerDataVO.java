/*
 * Holds one row of a RocketMQ consumer-group listing, a row type that MqConsumerVO's items can
 * hold. It is plain fields with getters and setters, and JSON serialization reads it through those
 * getters.
 */
package kd.bos.eye.api.mq.rocketmq.vo;

import kd.bos.eye.api.mq.support.vo.MqConsumerDataVO;

/**
 * One queue of a consumer group: broker and consumer offsets, their difference and the client.
 */
public class RocketmqConsumerDataVO extends MqConsumerDataVO {
    private String subscriptionGroup;
    private String broker;
    /**
     * Identifies the queue on the given broker that this row describes. Int and long fields stay 0
     * until set.
     */
    private int queueId;
    private String consumerClient;
    private long brokerOffset;
    private long consumerOffset;
    /**
     * Set by the caller like every other field; nothing here computes it from the two offsets, so
     * it stays 0 unless set.
     */
    private long diffTotal;
    /**
     * Kept as text, so its format is whatever the caller produced. It is null until set.
     */
    private String lastTimeStamp;

    public String getSubscriptionGroup() {
        return subscriptionGroup;
    }

    public void setSubscriptionGroup(String subscriptionGroup) {
        this.subscriptionGroup = subscriptionGroup;
    }

    public String getBroker() {
        return broker;
    }

    public void setBroker(String broker) {
        this.broker = broker;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public String getConsumerClient() {
        return consumerClient;
    }

    public void setConsumerClient(String consumerClient) {
        this.consumerClient = consumerClient;
    }

    public long getBrokerOffset() {
        return brokerOffset;
    }

    public void setBrokerOffset(long brokerOffset) {
        this.brokerOffset = brokerOffset;
    }

    public long getConsumerOffset() {
        return consumerOffset;
    }

    public void setConsumerOffset(long consumerOffset) {
        this.consumerOffset = consumerOffset;
    }

    public long getDiffTotal() {
        return diffTotal;
    }

    public void setDiffTotal(long diffTotal) {
        this.diffTotal = diffTotal;
    }

    public String getLastTimeStamp() {
        return lastTimeStamp;
    }

    public void setLastTimeStamp(String lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }
}
