/*
 * Supplies one RedisSpeedTest built from the redis.url property value, or none when that property
 * is absent.
 */
package kd.bos.eye.api.speedtest;

import java.util.List;

/**
 * Redis of the "redis.url" setting.
 */
public class RedisTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("redis.url", RedisSpeedTest::new);
    }
}
