package kd.bos.eye.api.mq.support.vo;

/**
 * A row of a queue's status.
 */
public abstract class MqStatusDataVO {
}
