/*
 * Runs every registered speed test in parallel for one HTTP request and gathers their results. On
 * each call the creators registered in the static block are asked for fresh testers. Each tester
 * gets a pre-filled TestResultInfo that a pool thread completes, and a latch lets the caller wait
 * up to six seconds before it returns the list in registration order.
 */
package kd.bos.eye.api.speedtest;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContextCreator;
import kd.bos.eye.api.speedtest.configservice.ConfigServiceTesterCreator;
import kd.bos.eye.api.speedtest.mq.MqTesterCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.threads.ThreadPools;

public class SpeedTestExecuter {
    private final static Log log = LogFactory.getLog(SpeedTestExecuter.class);
    private static SpeedTestExecuter instance = new SpeedTestExecuter();
    /**
     * Shared across all calls; the order of registration is the order of results.
     */
    private static List<TesterCreator> testers = new ArrayList<>();

    static{
        registerTester(new RedisTesterCreator());
        registerTester(new ConfigServiceTesterCreator());


        registerTester(new KDConnectionTesterCreator());
        registerTester(new MqTesterCreator());

        registerTester(new MCTesterCreator());

        registerTester(new FileServerTesterCreator());
    }

    public static List<TestResultInfo> test(final HttpExchange exchange) {
        List<SpeedTest> testls = instance.getSpeedTesters();
        List<TestResultInfo> testResult = new ArrayList<>();
        CountDownLatch latch = new CountDownLatch(testls.size());

        // The -1 defaults for timestamp and status stay in place for any test that has not
        // finished when the list is returned.
        testls.forEach(v -> {

            TestResultInfo tri = new TestResultInfo();
            tri.setName(v.getName());
            String url = v.getUrl();

            // Drops the query part, so "h:1/x?p=1" becomes "h:1/x"; a '?' at index 0 is kept.
            if(url !=null && url.indexOf("?")>0) {
                url = url.substring(0, url.indexOf("?"));
            }

            tri.setUrl(url);
            tri.setTimestap(-1);
            tri.setStatus(-1);
            tri.setStatusDes(v.getStatusDes());
            testResult.add(tri);

            ThreadPools.executeOnce("speedtest", ()-> {
                //将当前请求的语言配置传给测速线程
                LangContext.setLangContext(exchange);
                v.getTestResult(tri);
                latch.countDown();
            });
            LockSupport.parkNanos(10000);
        });

        try {
            // Returns once all tests have counted down or after 6 seconds, whichever comes first;
            // an interrupt also returns the partial list.
            boolean await = latch.await(6, TimeUnit.SECONDS);
            if (!await) {
                OperationContextCreator.getOrCreateForBos();
                log.warn("speed test is Interrupted");
            }
            return testResult;
        } catch (InterruptedException e) {
            return testResult;
        }
    }

    public static void registerTester(TesterCreator tester)
    {
        testers.add(tester);
    }

    private List<SpeedTest> getSpeedTesters()
    {
        List<SpeedTest> ls = new ArrayList<>();
        // Every creator is asked again on each call, so testers are rebuilt per request.
        testers.forEach(tester->ls.addAll(tester.getTesters()));
        return ls;
    }
}
