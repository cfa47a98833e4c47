/*
 * Mutable holder of one tester's outcome, filled field by field. SpeedTest.getTestResult writes
 * des, status and timestap.
 */
package kd.bos.eye.api.speedtest;

/**
 * The result of one tester: status 1 normal, 2 slow, 3 very slow, -1 with a time of -1 when it
 * failed or did not finish.
 */
public class TestResultInfo {
    private String name;
    private String url;
    /**
     * The tester's description plus its last detail text. On failure it is the description plus
     * ",exception:" and the message.
     */
    private String des;
    /**
     * getTestResult sets this only after a successful test. After a failure it keeps its earlier
     * value, which is 0 for a fresh object.
     */
    private int status;
    private long timestap;
    private String statusDes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestap() {
        return timestap;
    }

    public void setTimestap(long timestap) {
        this.timestap = timestap;
    }

    public String getStatusDes() {
        return statusDes;
    }

    public void setStatusDes(String statusDes) {
        this.statusDes = statusDes;
    }
}
