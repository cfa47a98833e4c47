/*
 * Reply object of the queue list: the rows plus the paging counts, all filled through setters.
 */
package kd.bos.eye.api.mq.support.vo;

import java.util.List;

/**
 * A queue list with its counts, named as in the RabbitMQ management reply.
 */
public class MqListVO {
    /**
     * Rows of any MqListDataVO subclass, such as RocketmqListDataVO with its topic name.
     */
    private List<MqListDataVO> items;
    /**
     * The underscored names matter: fastjson names JSON keys after the getters, so the output keys
     * are total_count, filtered_count, item_count, page_size and page_count.
     */
    private int total_count;
    private int filtered_count;
    private int item_count;
    private int page_size;
    private int page_count;

    public List<MqListDataVO> getItems() {
        return items;
    }

    public void setItems(List<MqListDataVO> items) {
        this.items = items;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public int getFiltered_count() {
        return filtered_count;
    }

    public void setFiltered_count(int filtered_count) {
        this.filtered_count = filtered_count;
    }

    public int getItem_count() {
        return item_count;
    }

    public void setItem_count(int item_count) {
        this.item_count = item_count;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getPage_count() {
        return page_count;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }
}
