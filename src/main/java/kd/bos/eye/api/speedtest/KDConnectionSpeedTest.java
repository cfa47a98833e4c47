/*
 * Times opening a JDBC connection through DriverManager plus one validity check on it.
 * try-with-resources closes the connection afterwards.
 */
package kd.bos.eye.api.speedtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a JDBC connection to the database and checks it.
 */
public class KDConnectionSpeedTest implements SpeedTest {
    private final String url;
    private final String user;
    private final String password;

    public KDConnectionSpeedTest(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
    public void doTest() {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            // isValid waits up to 5 seconds. An invalid connection is turned into an exception so
            // that getTestResult records -1 instead of a time.
            if (!connection.isValid(5)) {
                throw new IllegalStateException("connection not valid");
            }
        } catch (SQLException e) {
            // SQLException is checked, so it is rethrown unchecked with its message kept.
            // getTestResult appends that message to the description.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "KDConnection";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getDes() {
        return "open/check connection";
    }
}
