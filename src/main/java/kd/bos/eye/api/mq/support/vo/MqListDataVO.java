package kd.bos.eye.api.mq.support.vo;

/**
 * A row of a queue list.
 */
public abstract class MqListDataVO {
}
