package kd.bos.eye.api.speedtest;

import kd.bos.eye.enterprise.LangRes;

/**
 * One speed-tested service. A tester that writes only doTest gets the timing and grading below.
 */
public interface SpeedTest {

    /**
     * Elapsed ms of one doTest.
     */
    default long test() {
        long start = System.currentTimeMillis();
        doTest();
        return System.currentTimeMillis() - start;
    }

    void doTest();

    String getName();

    String getUrl();

    String getDes();

    /**
     * Thresholds in ms: 0..10 gives status 1, 11..20 gives 2, over 20 gives 3, matching
     * getStatusDes. On failure the time is -1 and the status is left untouched.
     */
    default void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes() + " " + getLastDetailTestInfo());
            info.setStatus(timestamp <= 10 ? 1 : timestamp <= 20 ? 2 : 3);
            info.setTimestap(timestamp);
        } catch (Exception e) {
            info.setTimestap(-1L);
            info.setDes(getDes() + ",exception:" + e.getMessage());
        }
    }

    default String getStatusDes() {
        return LangRes.get("SpeedTestStatusDes_0","Normal: {0}, Slow: {1}, Very Slow: {2}","<=10ms",">10ms&<=20ms",">20ms");
    }

    /**
     * Details of the last test, appended to its description.
     */
    default String getLastDetailTestInfo() {
        return "";
    }
}
