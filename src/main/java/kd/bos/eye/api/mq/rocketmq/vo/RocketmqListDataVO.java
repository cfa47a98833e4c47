package kd.bos.eye.api.mq.rocketmq.vo;

import kd.bos.eye.api.mq.support.vo.MqListDataVO;

/**
 * A topic in the RocketMQ topic list.
 */
public class RocketmqListDataVO extends MqListDataVO {
    private final String topic;

    public RocketmqListDataVO(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }
}
