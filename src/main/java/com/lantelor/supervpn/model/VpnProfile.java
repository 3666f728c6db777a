package com.lantelor.supervpn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Parcelable model of one VPN profile. Every field except selected crosses a Parcel, so selected
 * always arrives as false on the receiving side.
 */
public class VpnProfile implements Parcelable {

    private String name;
    private String server;
    private String password;
    private long expireTime;
    private int port;
    private boolean enabled;
    private int mtu;
    private int type;
    private String ca;
    private long lastConnected;
    private String config;
    private boolean autoReconnect;
    private int retryCount;
    private boolean ipv6Enabled;
    private String dnsServer;
    private String proxy;
    private String proxyPort;
    private String route;
    private String extraOptions;
    private String customCommands;

    public boolean selected;

    public VpnProfile() {
        selected = false;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * @return CA证书
     */
    public String getCa() {
        return ca;
    }

    /**
     * @param ca CA证书
     */
    public void setCa(String ca) {
        this.ca = ca;
    }

    /**
     * @return 上次连接时间
     */
    public long getLastConnected() {
        return lastConnected;
    }

    /**
     * @param lastConnected 上次连接时间
     */
    public void setLastConnected(long lastConnected) {
        this.lastConnected = lastConnected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return 配置文件名称
     */
    public String getName() {
        return name;
    }

    /**
     * @param name 配置文件名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return 服务端地址
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server 服务端地址
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return 密码
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password 密码
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return 到期时间
     */
    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Milliseconds left before expiry plus a 1500 ms margin, or 0 when no expiry is set
     * (expireTime of 0 or less). With expireTime ten seconds ahead this returns 11500. Once expiry
     * is more than 1.5 s in the past the result turns negative.
     */
    public long getTimeUntilExpiry() {
        return expireTime > 0 ? expireTime - Calendar.getInstance().getTimeInMillis() + 1500L : 0L;
    }

    /**
     * Milliseconds until the point 15 minutes (900000 ms) before expiry. With expireTime one hour
     * ahead this returns 2700000. Unlike getTimeUntilExpiry, an unset expireTime of 0 is not
     * treated specially, so it yields a large negative value.
     */
    public long getTimeUntilRenewal() {
        return expireTime - Calendar.getInstance().getTimeInMillis() - 15 * 60L * 1000L;
    }

    /**
     * @param expireTime 到期时间
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * @return 服务端端口
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port 服务端端口
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * @return 代理地址
     */
    public String getProxy() {
        return proxy;
    }

    /**
     * @param proxy 代理地址
     */
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /**
     * @return 代理端口
     */
    public String getProxyPort() {
        return proxyPort;
    }

    /**
     * @param proxyPort 代理端口
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * @return 是否自动重连
     */
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * @param autoReconnect 是否自动重连
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * @return 重连重试次数
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * @param retryCount 重连重试次数
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @return 启用IPV6
     */
    public boolean isIpv6Enabled() {
        return ipv6Enabled;
    }

    /**
     * @param ipv6Enabled 启用IPV6
     */
    public void setIpv6Enabled(boolean ipv6Enabled) {
        this.ipv6Enabled = ipv6Enabled;
    }

    /**
     * @return DNS服务器
     */
    public String getDnsServer() {
        return dnsServer;
    }

    /**
     * @param dnsServer DNS服务器
     */
    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    /**
     * @return 路由设置
     */
    public String getRoute() {
        return route;
    }

    /**
     * @param route 路由设置
     */
    public void setRoute(String route) {
        this.route = route;
    }

    /**
     * @return 高级配置
     */
    public String getExtraOptions() {
        return extraOptions;
    }

    /**
     * @param extraOptions 高级配置
     */
    public void setExtraOptions(String extraOptions) {
        this.extraOptions = extraOptions;
    }

    /**
     * @return 自定义命令
     */
    public String getCustomCommands() {
        return customCommands;
    }

    /**
     * @param customCommands 自定义命令
     */
    public void setCustomCommands(String customCommands) {
        this.customCommands = customCommands;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order and value types must match the Parcel constructor field for field. Adding,
        // removing or reordering a value here without the same change there shifts every later
        // read.
        dest.writeString(name);
        dest.writeString(server);
        dest.writeString(password);
        dest.writeLong(expireTime);
        dest.writeInt(port);
        // Booleans travel as int 1 or 0, here and for autoReconnect and ipv6Enabled.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(mtu);
        dest.writeInt(type);
        dest.writeString(ca);
        dest.writeLong(lastConnected);
        dest.writeString(config);
        dest.writeInt(autoReconnect ? 1 : 0);
        dest.writeInt(retryCount);
        dest.writeInt(ipv6Enabled ? 1 : 0);
        dest.writeString(dnsServer);
        dest.writeString(proxy);
        dest.writeString(proxyPort);
        dest.writeString(route);
        dest.writeString(extraOptions);
        dest.writeString(customCommands);
    }

    /**
     * Raw Creator type, so createFromParcel returns Object and callers must cast the result to
     * VpnProfile.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable
            .Creator() {
        public VpnProfile readProfile(Parcel parcel) {
            return new VpnProfile(parcel);
        }

        public VpnProfile[] newProfileArray(int size) {
            return new VpnProfile[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return readProfile(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newProfileArray(size);
        }
    };

    /**
     * Reads fields back in exactly the order writeToParcel wrote them. selected is not in the
     * parcel and is reset to false.
     */
    private VpnProfile(Parcel parcel) {
        selected = false;
        name = parcel.readString();
        server = parcel.readString();
        password = parcel.readString();
        expireTime = parcel.readLong();
        port = parcel.readInt();
        // Any stored value other than 1 reads as false.
        enabled = parcel.readInt() == 1 ? true : false;
        mtu = parcel.readInt();
        type = parcel.readInt();
        ca = parcel.readString();
        lastConnected = parcel.readLong();
        config = parcel.readString();
        autoReconnect = parcel.readInt() == 1 ? true : false;
        retryCount = parcel.readInt();
        ipv6Enabled = parcel.readInt() == 1 ? true : false;
        dnsServer = parcel.readString();
        proxy = parcel.readString();
        proxyPort = parcel.readString();
        route = parcel.readString();
        extraOptions = parcel.readString();
        customCommands = parcel.readString();
    }
}
