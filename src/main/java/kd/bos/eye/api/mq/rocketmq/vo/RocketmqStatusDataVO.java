/*
 * Holds one queue's row of a topic status listing, a row type that MqStatusVO's items can hold.
 * The row carries the queue id and name, its offset bounds and its last update time.
 */
package kd.bos.eye.api.mq.rocketmq.vo;

import kd.bos.eye.api.mq.support.vo.MqStatusDataVO;

/**
 * One queue of a topic: its offsets and last update time.
 */
public class RocketmqStatusDataVO extends MqStatusDataVO {
    private int queueId;
    private String queue;
    /**
     * The queue's offset bounds, stored as longs. Both are 0 until set.
     */
    private long minOffset;
    private long maxOffset;
    /**
     * Stored as text that is already formatted, not as a time type.
     */
    private String lastUpdateTimeStamp;

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public long getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }

    public long getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    public String getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }

    public void setLastUpdateTimeStamp(String lastUpdateTimeStamp) {
        this.lastUpdateTimeStamp = lastUpdateTimeStamp;
    }
}
