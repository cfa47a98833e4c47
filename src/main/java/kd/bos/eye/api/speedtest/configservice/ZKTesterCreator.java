/*
 * Supplies one ZKSpeedTest built from the whole configUrl property value, or none when it is
 * absent. NacosTesterCreator reads the same property.
 */
package kd.bos.eye.api.speedtest.configservice;

import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.eye.api.speedtest.TesterCreator;

/**
 * ZooKeeper of the "configUrl" setting, "host:port[/root]".
 */
public class ZKTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("configUrl", ZKSpeedTest::new);
    }
}
