package kd.bos.eye.api.speedtest.configservice;

import java.util.List;

import kd.bos.eye.api.speedtest.HttpSpeedTest;
import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.eye.api.speedtest.TesterCreator;

/**
 * Nacos of the "configUrl" setting "nacos:&lt;http url&gt;", timed by an HTTP GET.
 */
public class NacosTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("configUrl", url -> new HttpSpeedTest("Nacos", url.substring("nacos:".length())));
    }
}
