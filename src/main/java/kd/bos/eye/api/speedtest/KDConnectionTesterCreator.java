package kd.bos.eye.api.speedtest;

import java.util.List;

/**
 * The database of the "db.url" setting, with "db.user" and "db.password".
 */
public class KDConnectionTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("db.url",
                url -> new KDConnectionSpeedTest(url, System.getProperty("db.user"), System.getProperty("db.password")));
    }
}
