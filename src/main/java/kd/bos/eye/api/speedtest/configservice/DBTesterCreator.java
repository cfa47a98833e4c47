/*
 * Supplies no testers: getTesters returns an empty list, so registering this creator adds no
 * entries to a speed-test run.
 */
package kd.bos.eye.api.speedtest.configservice;

import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.eye.api.speedtest.TesterCreator;

import org.apache.log4j.Logger;

public class DBTesterCreator implements TesterCreator {
    private static Logger logger = Logger.getLogger(DBTesterCreator.class);

    @Override
    public List<SpeedTest> getTesters() {
        return Collections.EMPTY_LIST;
    }
}
