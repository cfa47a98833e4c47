package kd.bos.eye.api.mq.rabbit;

/**
 * A request to the RabbitMQ management API, handled by the processor its {@link Action} names.
 */
public interface RabbitmqAction {
}
