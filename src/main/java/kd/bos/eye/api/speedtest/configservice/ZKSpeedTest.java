/*
 * Measures ZooKeeper latency by creating and deleting a persistent node under the configured root
 * path, and grades the result. With no test method, test times the whole create/delete sequence in
 * doTest; with one, it times create and delete separately and returns one of the two.
 * getTestResult turns the millisecond figure into a status and description, and records -1 when
 * test throws, since both probe paths wrap any failure in a RuntimeException.
 */
package kd.bos.eye.api.speedtest.configservice;

import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.eye.api.speedtest.TestResultInfo;
import kd.bos.eye.enterprise.LangRes;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZKSpeedTest implements SpeedTest {
    private final static Log logger = LogFactory.getLog(ZKSpeedTest.class);

    private String url;
    /**
     * Either passed in or obtained from ZKFactory for the url; test closes it only when
     * isNeedClose is true.
     */
    private CuratorFramework client;

    //测试DO的方法，optional，如果为空，则是原来的doTest方法
    private String testMethod;

    /**
     * The single-argument constructor leaves this null, but that path never reads it because its
     * testMethod is also null.
     */
    private Boolean isNeedClose;

    public ZKSpeedTest (String url)
    {
        this.url = url;
        this.client = ZKFactory.getZKClient(url);

    }

    public ZKSpeedTest (String url, CuratorFramework client, String testMethod, Boolean isNeedClose) {
        this.url = url;
        if(client==null)
        {
            this.client = ZKFactory.getZKClient(url);
        }
        else
        {
            this.client = client;
        }


        this.testMethod = testMethod;
        this.isNeedClose = isNeedClose;
    }

    @Override
    public long test() {

        if(this.testMethod == null) {
            long start = System.currentTimeMillis();
            doTest();
            return System.currentTimeMillis() - start;
        }else {
            try {
                String rootPath = ZKFactory.getZkRootPath(this.url);
                // No separator is inserted between the root path and the instance id; the
                // method-name suffix keeps probes for different methods on separate nodes.
                String path = rootPath + Instance.getInstanceId() + "-zkspeedtest-" + this.testMethod;
                Stat exists = client.checkExists()
                        .forPath(path);
                long start = System.currentTimeMillis();
                // Create runs only if the node is missing, so a leftover node makes createTime
                // near zero instead of a real create cost.
                if (exists == null) {
                    client.create()
                            .withMode(CreateMode.PERSISTENT)
                            .forPath(path);
                }
                long createTime = System.currentTimeMillis() - start;
                start = System.currentTimeMillis();
                client.delete().forPath(path);
                long delTime = System.currentTimeMillis() - start;
                // Only "del" reports the delete time; any other method reports the create time.
                // For example, create 8 ms and delete 3 ms gives 3 for del and 8 otherwise.
                return "del".equals(this.testMethod) ? delTime : createTime;
            }catch (Exception e){
                throw new RuntimeException(e.getMessage(), e);
            }finally {
                // Closes only when asked, since a passed-in client may belong to the caller.
                if(this.isNeedClose) {
                    client.close();
                }
            }
        }
    }

    @Override
    public void doTest() {
        try {
            String rootPath = ZKFactory.getZkRootPath(this.url);
            String path = rootPath + Instance.getInstanceId() + "-zkspeedtest";

            Stat exists = client.checkExists()
                    .forPath(path);
            if(exists == null) {
                client.create()
                        .withMode(CreateMode.PERSISTENT)
                        .forPath(path);
            }
            // Deleted unconditionally, so a node left by an earlier failed run is cleared here.
            client.delete().forPath(path);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    @Override
    public String getName() {
        return "Zookeeper";
    }

    @Override
    public String getUrl() {
        // Returned as given; the executer strips any query part.
        return this.url;
    }

    @Override
    public String getDes() {
        return this.testMethod==null ? "createPath/del" : this.testMethod;
    }

    @Override
    public void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes()+" "+getLastDetailTestInfo());
            // Thresholds are looser than for Redis: 7 ms gives status 1, 15 gives 2, 25 gives 3.
            if(timestamp >=0 && timestamp <=10) {
                info.setStatus(1);
            }else if(timestamp >10 && timestamp <=20) {
                info.setStatus(2);
            }else if(timestamp >20) {
                info.setStatus(3);
            }
            info.setTimestap(timestamp);

        }catch(Exception e) {
            logger.error(e);
            info.setTimestap(-1L);
            info.setDes(getDes()+",exception:" + e.getMessage());
        }

    }

    @Override
    public String getStatusDes() {
        return LangRes.get("SpeedTestStatusDes_0","Normal: {0}, Slow: {1}, Very Slow: {2}","<=10ms",">10ms&<=20ms",">20ms");
    }

    @Override
    public String toString() {
        return "ZKSpeedTest{" +
                "url='" + url + '\'' +
                ", testMethod='" + testMethod + '\'' +
                '}';
    }
}
