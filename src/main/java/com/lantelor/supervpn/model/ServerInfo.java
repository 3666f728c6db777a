package com.lantelor.supervpn.model;

/**
 * Natural ordering uses latency alone. Name, address, priority and user count play no part in it.
 */
public class ServerInfo implements Comparable {
    private String name;
    private long createTime;
    private int userCount;
    private String address;
    private long latency;
    private int priority;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int compareTo(Object another) {
        return compareLatency((ServerInfo) another);
    }

    /**
     * Returns 1 when the other server's latency is higher, so an ascending sort puts the highest
     * latency first. Latencies 20 and 80 sort as 80, 20. Equal latencies compare as 0.
     */
    public int compareLatency(ServerInfo info) {
        int result;
        if (info.getLatency() > latency) {
            result = 1;
        } else if (info.getLatency() < latency) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }
}
