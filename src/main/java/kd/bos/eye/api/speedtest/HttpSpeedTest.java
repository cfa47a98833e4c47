/*
 * Times a service with one HTTP GET to its URL. SpeedTest.test measures how long doTest takes, and
 * getTestResult grades the elapsed milliseconds.
 */
package kd.bos.eye.api.speedtest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Times one HTTP GET of a service's url, the reply read whatever its status.
 */
public class HttpSpeedTest implements SpeedTest {
    private final String name;
    private final String url;

    public HttpSpeedTest(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public void doTest() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 5000 ms, so an unreachable or stalled service fails after at most
            // about 5 s per phase.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // openConnection alone does not contact the server. getResponseCode is the call that
            // sends the request and waits for the status line.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getDes() {
        return "http get";
    }
}
