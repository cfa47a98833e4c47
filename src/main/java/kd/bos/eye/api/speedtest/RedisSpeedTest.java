/*
 * Measures Redis round-trip latency for one server and grades it into a status. getTestResult
 * drives each run. test either times the whole set/get/del sequence in doTest, or, when a single
 * method is configured, primes a key and times just that one command. The elapsed milliseconds
 * then become a status and description on the caller's TestResultInfo, and any exception is
 * reported as timestamp -1.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.eye.enterprise.LangRes;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisSpeedTest implements SpeedTest {
    private static final Log logger = LogFactory.getLog(RedisSpeedTest.class);
    private String url;

    //测试DO的方法，optional，如果为空，则是原来的doTest方法
    private String testMethod;

    /**
     * Key and value for every probe; it includes the instance id, so each instance writes its own
     * key.
     */
    private static final String MAGIC ="speedtest-k-"+Instance.getInstanceId();

    public RedisSpeedTest(String url,String testMethod)
    {
        this.url = url;
        this.testMethod = testMethod;
    }

    public RedisSpeedTest(String url)
    {
        this.url = url;
    }
    @Override
    public long test() {

        if(this.testMethod == null){
            long start = System.currentTimeMillis();
            doTest();
            return System.currentTimeMillis() - start;
        }else{
            try(JedisClient client = RedisFactory.getJedisClient(url)){
                    // The key is written before the clock starts so that get and del act on an
                    // existing entry, and only the one command between the two clock reads is
                    // timed. Any method other than set or get falls through to del.
                    String key =MAGIC+"-"+this.testMethod;
                    client.set(key, MAGIC);
                    long start = System.currentTimeMillis();
                    if("set".equals(this.testMethod)){
                        client.set(key, MAGIC);
                    }else if("get".equals(this.testMethod)){
                        client.get(key);
                    }else{
                        client.del(key);
                    }
                    long testTime = System.currentTimeMillis() - start;
                    // Cleanup happens outside the timed span; after a del probe it finds nothing
                    // to remove.
                    client.del(key);//每次都删除
                    return testTime;
            }
        }

    }

    @Override
    public void doTest() {
        try(JedisClient client = RedisFactory.getJedisClient(url)){
            client.set(MAGIC, MAGIC);
            client.get(MAGIC);
            client.del(MAGIC);
        }
    }

    @Override
    public String getName() {
        return "Redis";
    }

    @Override
    public String getUrl() {
        return clearPwd(this.url);
    }

    @Override
    public String getDes() {
        return this.testMethod==null ? "set/get/del" : this.testMethod;
    }

    @Override
    public void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes()+" "+getLastDetailTestInfo());
            // Grading in whole milliseconds: 3 gives status 1, 12 gives 2, 21 gives 3. On
            // exception the status is left as the caller set it.
            if(timestamp >=0 && timestamp <=5) {
                info.setStatus(1);
            }else if(timestamp >5 && timestamp <=20) {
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
        return LangRes.get("SpeedTestStatusDes_0","Normal: {0}, Slow: {1}, Very Slow: {2}","<=5ms",">5ms&<=20ms",">20ms");
    }


    private static String clearPwd(String value) {
        // Keeps only what precedes the first '/', so "a:1/b" becomes "a:1"; a value without a
        // slash is returned unchanged.
        int index = value.indexOf('/');
        String url = value;
        if(index!=-1) {
            url = url.substring(0,index);
        }
        return url;
    }
}
