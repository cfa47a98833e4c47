/*
 * Supplies one RabbitMqSpeedTest, built with no arguments, when the mq.server property is set, and
 * none otherwise.
 */
package kd.bos.eye.api.speedtest.mq;

import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.eye.api.speedtest.TesterCreator;

/**
 * RabbitMQ of the "mq.server" setting.
 */
public class MqTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("mq.server", server -> new RabbitMqSpeedTest());
    }
}
