package kd.bos.eye.api.speedtest;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Makes the testers of one kind of service.
 */
public interface TesterCreator {

    List<SpeedTest> getTesters();

    /**
     * One tester made from the setting's value, none when the setting is absent.
     */
    static List<SpeedTest> fromSetting(String key, Function<String, SpeedTest> tester) {
        String value = System.getProperty(key);
        return value == null ? Collections.emptyList() : Collections.singletonList(tester.apply(value));
    }
}
