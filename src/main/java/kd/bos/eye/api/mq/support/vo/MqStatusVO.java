/*
 * Reply object of the /mq/status route for one topic. The topic is fixed at construction. The
 * column list and the rows are set later and stay null until then.
 */
package kd.bos.eye.api.mq.support.vo;

import java.util.List;

/**
 * A queue's status rows and their columns.
 */
public class MqStatusVO {
    private final String topic;
    private List<MqFieldVO> statusFields;
    /**
     * Rows of any MqStatusDataVO subclass.
     */
    private List<MqStatusDataVO> items;

    public MqStatusVO(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public List<MqFieldVO> getStatusFields() {
        return statusFields;
    }

    public void setStatusFields(List<MqFieldVO> statusFields) {
        this.statusFields = statusFields;
    }

    public List<MqStatusDataVO> getItems() {
        return items;
    }

    public void setItems(List<MqStatusDataVO> items) {
        this.items = items;
    }
}
