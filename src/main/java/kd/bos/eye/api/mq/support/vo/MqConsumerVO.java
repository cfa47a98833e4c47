/*
 * Reply object of the consumers lookup for one topic. The topic is fixed at construction. The
 * column list and the rows are set afterwards and stay null until then.
 */
package kd.bos.eye.api.mq.support.vo;

import java.util.List;

/**
 * A queue's consumer rows and their columns.
 */
public class MqConsumerVO {
    private final String topic;
    private List<MqFieldVO> consumersFields;
    /**
     * Rows of any MqConsumerDataVO subclass, such as RocketmqConsumerDataVO.
     */
    private List<MqConsumerDataVO> items;

    public MqConsumerVO(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public List<MqFieldVO> getConsumersFields() {
        return consumersFields;
    }

    public void setConsumersFields(List<MqFieldVO> consumersFields) {
        this.consumersFields = consumersFields;
    }

    public List<MqConsumerDataVO> getItems() {
        return items;
    }

    public void setItems(List<MqConsumerDataVO> items) {
        this.items = items;
    }
}
