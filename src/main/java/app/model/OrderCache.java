/*
 * Serializable record of one order, with getters and with setters that return this so calls chain.
 * The nested OrderCacheBuilder starts its fields at empty Strings or false and lets callers set
 * only channel, createTime, extInfo, price, uuid and lock. build() copies every field into a new
 * OrderCache through those setters. toString lists all nine fields.
 */
package app.model;

import java.io.Serializable;

public class OrderCache implements Serializable {

    /**
     * With new OrderCache() every String field starts null and both booleans start false; only the
     * builder gives the Strings "" defaults, and it leaves price out of that.
     */
    private String channel;

    private String createTime;

    private String extInfo;

    private boolean lock;

    private String orderId;

    private String orderTime;

    private String price;

    private String uuid;

    private boolean notified;

    public String getChannel() {
        return channel;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public boolean getLock() {
        return lock;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPrice() {
        return price;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isNotified() {
        return notified;
    }

    /**
     * Returns this so setters chain, e.g. new OrderCache().setOrderId(a).setPrice(b).
     */
    public OrderCache setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public OrderCache setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public OrderCache setExtInfo(String extInfo) {
        this.extInfo = extInfo;
        return this;
    }

    public OrderCache setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public OrderCache setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    public OrderCache setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public OrderCache setOrderTime(String orderTime) {
        this.orderTime = orderTime;
        return this;
    }

    public OrderCache setPrice(String price) {
        this.price = price;
        return this;
    }

    public OrderCache setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String toString() {
        // Every value is quoted, including the booleans, so notified prints as notified='false'; a
        // null field prints as 'null'.
        return "OrderCache{"
                + "orderId='" + orderId + '\''
                + ", extInfo='" + extInfo + '\''
                + ", createTime='" + createTime + '\''
                + ", orderTime='" + orderTime + '\''
                + ", uuid='" + uuid + '\''
                + ", channel='" + channel + '\''
                + ", price='" + price + '\''
                + ", notified='" + notified + '\''
                + ", lock='" + lock + '\''
                + '}';
    }

    /**
     * Each build() call creates a fresh OrderCache, so one builder can produce several independent
     * instances carrying the same values.
     */
    public static class OrderCacheBuilder {
        private String channel = "";

        private String createTime = "";

        private String extInfo = "";

        private String orderId = "";

        private String orderTime = "";

        /**
         * The only field without a default, so a built order has a null price unless withPrice was
         * called.
         */
        private String price;

        private String uuid = "";

        private boolean notified = false;

        private boolean lock = false;

        public OrderCacheBuilder withChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public OrderCacheBuilder withCreateTime(String createTime) {
            this.createTime = createTime;
            return this;
        }

        public OrderCacheBuilder withExtInfo(String extInfo) {
            this.extInfo = extInfo;
            return this;
        }

        public OrderCacheBuilder withPrice(String price) {
            this.price = price;
            return this;
        }

        public OrderCacheBuilder withUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public OrderCacheBuilder withLock(boolean lock) {
            this.lock = lock;
            return this;
        }

        /**
         * Fields are copied one by one. orderId, orderTime and notified have no with-method, so
         * built orders carry "" for the first two and false for notified.
         */
        public OrderCache build() {
            OrderCache orderCache = new OrderCache();
            orderCache.setExtInfo(extInfo);
            orderCache.setCreateTime(createTime);
            orderCache.setOrderId(orderId);
            orderCache.setOrderTime(orderTime);
            orderCache.setUuid(uuid);
            orderCache.setNotified(notified);
            orderCache.setChannel(channel);
            orderCache.setPrice(price);
            orderCache.setLock(lock);
            return orderCache;
        }
    }
}
