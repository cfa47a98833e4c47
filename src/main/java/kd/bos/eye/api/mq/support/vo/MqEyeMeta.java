/*
 * Describes one middleware, and is the type the /mq/meta route serializes. It holds a type name,
 * two API flags and two lists of MqFieldVO key and name pairs, all filled through setters after
 * construction.
 */
package kd.bos.eye.api.mq.support.vo;

import java.util.List;

/**
 * What the console shows of a middleware: its type, API flags, queue columns and operations.
 */
public class MqEyeMeta {
    private String mqType;
    private boolean apiNewVersion;
    private boolean apiPage;
    /**
     * The columns the queue list shows, each given by key and display name.
     */
    private List<MqFieldVO> queueFields;
    /**
     * Operations reuse MqFieldVO, so each one is also just a key and a name to show.
     */
    private List<MqFieldVO> operations;

    public String getMqType() {
        return mqType;
    }

    public void setMqType(String mqType) {
        this.mqType = mqType;
    }

    public boolean isApiNewVersion() {
        return apiNewVersion;
    }

    public void setApiNewVersion(boolean apiNewVersion) {
        this.apiNewVersion = apiNewVersion;
    }

    public boolean isApiPage() {
        return apiPage;
    }

    public void setApiPage(boolean apiPage) {
        this.apiPage = apiPage;
    }

    public List<MqFieldVO> getQueueFields() {
        return queueFields;
    }

    public void setQueueFields(List<MqFieldVO> queueFields) {
        this.queueFields = queueFields;
    }

    public List<MqFieldVO> getOperations() {
        return operations;
    }

    public void setOperations(List<MqFieldVO> operations) {
        this.operations = operations;
    }
}
