package kd.bos.eye.api.mq;

import java.util.Map;

import kd.bos.eye.api.mq.support.vo.MqConsumerVO;
import kd.bos.eye.api.mq.support.vo.MqEyeMeta;
import kd.bos.eye.api.mq.support.vo.MqListVO;
import kd.bos.eye.api.mq.support.vo.MqStatusVO;

/**
 * What the console asks of a message middleware: its meta, its queue list, a queue's status and
 * its consumers.
 */
public interface MqMgr {

    MqEyeMeta getMqMeta();

    MqListVO queueList(Map<String, String> params);

    MqStatusVO status(String topic);

    MqConsumerVO consumers(String topic);
}
