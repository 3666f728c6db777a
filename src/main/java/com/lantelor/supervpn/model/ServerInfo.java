package com.lantelor.supervpn.model;

/**
 * Natural ordering uses speed alone. Name, cert, port and location play no part in it.
 */
public class ServerInfo implements Comparable {
    private String name;
    private long certTime;
    private int location;
    private String cert;
    private long speed;
    private int port;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCertTime() {
        return certTime;
    }

    public void setCertTime(long certTime) {
        this.certTime = certTime;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    @Override
    public int compareTo(Object another) {
        return compareSpeed((ServerInfo) another);
    }

    /**
     * Returns 1 when the other server's speed is higher, so an ascending sort puts the highest
     * speed first. Speeds 20 and 80 sort as 80, 20. Equal speeds compare as 0.
     */
    public int compareSpeed(ServerInfo info) {
        int result;
        if (info.getSpeed() > speed) {
            result = 1;
        } else if (info.getSpeed() < speed) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }
}
