package kd.bos.eye.api.mq.support.vo;

/**
 * A column or an operation: its key and the name shown.
 */
public class MqFieldVO {
    private final String key;
    private final String name;

    public MqFieldVO(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
