package kd.bos.eye.api.mq.rabbit.processor;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * Handles one kind of RabbitmqAction and returns its result.
 */
public interface RabbitmqActionProcessor<T> {

	T process(RabbitmqAction mqAction);
}
