package kd.bos.eye.api.speedtest;

import java.util.List;

/**
 * The file server of the "fileserver.url" setting.
 */
public class FileServerTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        return TesterCreator.fromSetting("fileserver.url", url -> new HttpSpeedTest("FileServer", url));
    }
}
