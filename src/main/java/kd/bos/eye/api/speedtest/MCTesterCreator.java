package kd.bos.eye.api.speedtest;

import java.util.List;

/**
 * The management centre of the "mc.url" setting.
 */
public class MCTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("mc.url", url -> new HttpSpeedTest("MC", url));
    }
}
