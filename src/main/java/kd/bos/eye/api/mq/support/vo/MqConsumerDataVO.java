package kd.bos.eye.api.mq.support.vo;

/**
 * A row of a queue's consumers.
 */
public abstract class MqConsumerDataVO {
}
