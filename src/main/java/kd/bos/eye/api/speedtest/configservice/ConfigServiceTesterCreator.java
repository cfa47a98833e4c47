/*
 * Chooses the config-service testers from the configured URL type: "nacos" uses the Nacos creator,
 * and every other value, including "db", uses the ZooKeeper creator.
 */
package kd.bos.eye.api.speedtest.configservice;

import java.util.List;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.eye.api.speedtest.TesterCreator;

public class ConfigServiceTesterCreator implements TesterCreator{

    @Override
    public List<SpeedTest> getTesters() {
        String type =  ConfigUtils.getConfigUrlType();
        // A null type would throw NullPointerException in this string switch.
        switch (type){
            case "nacos":
                return new NacosTesterCreator().getTesters();
            case "zookeeper":
                return new ZKTesterCreator().getTesters();
            case "db":
                return new ZKTesterCreator().getTesters();
            default:
                return new ZKTesterCreator().getTesters();
        }
    }
}
