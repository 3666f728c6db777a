package com.lantelor.supervpn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Parcelable model of one VPN profile. Every field except disconnectRequested crosses a Parcel,
 * so disconnectRequested always arrives as false on the receiving side.
 */
public class VpnProfile implements Parcelable {

    private String name;
    private String username;
    private String password;
    private long expireTime;
    private int accountType;
    private boolean enabled;
    private int location;
    private int port;
    private String ca;
    private long certTime;
    private String info;
    private boolean debug;
    private int version;
    private boolean amazonEnable;
    private String paymentService;
    private String promoteUrl;
    private String promoteTitle;
    private String prUrl;
    private String prTitle;
    private String prMsg;

    public boolean disconnectRequested;

    public VpnProfile() {
        disconnectRequested = false;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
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
     * @return 证书时间
     */
    public long getCertTime() {
        return certTime;
    }

    /**
     * @param certTime 证书时间
     */
    public void setCertTime(long certTime) {
        this.certTime = certTime;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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
     * @return 用户名
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username 用户名
     */
    public void setUsername(String username) {
        this.username = username;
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
     * @return 账户类型
     */
    public int getAccountType() {
        return accountType;
    }

    /**
     * @param accountType 账户类型
     */
    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * @return 推广链接
     */
    public String getPromoteUrl() {
        return promoteUrl;
    }

    /**
     * @param promoteUrl 推广链接
     */
    public void setPromoteUrl(String promoteUrl) {
        this.promoteUrl = promoteUrl;
    }

    /**
     * @return 推广标题
     */
    public String getPromoteTitle() {
        return promoteTitle;
    }

    /**
     * @param promoteTitle 推广标题
     */
    public void setPromoteTitle(String promoteTitle) {
        this.promoteTitle = promoteTitle;
    }

    /**
     * @return 调试开关
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug 调试开关
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return 最新版本号
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version 最新版本号
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return 亚马逊版开关
     */
    public boolean isAmazonEnable() {
        return amazonEnable;
    }

    /**
     * @param amazonEnable 亚马逊版开关
     */
    public void setAmazonEnable(boolean amazonEnable) {
        this.amazonEnable = amazonEnable;
    }

    /**
     * @return 支付服务
     */
    public String getPaymentService() {
        return paymentService;
    }

    /**
     * @param paymentService 支付服务
     */
    public void setPaymentService(String paymentService) {
        this.paymentService = paymentService;
    }

    /**
     * @return 通知链接
     */
    public String getPrUrl() {
        return prUrl;
    }

    /**
     * @param prUrl 通知链接
     */
    public void setPrUrl(String prUrl) {
        this.prUrl = prUrl;
    }

    /**
     * @return 通知标题
     */
    public String getPrTitle() {
        return prTitle;
    }

    /**
     * @param prTitle 通知标题
     */
    public void setPrTitle(String prTitle) {
        this.prTitle = prTitle;
    }

    /**
     * @return 通知内容
     */
    public String getPrMsg() {
        return prMsg;
    }

    /**
     * @param prMsg 通知内容
     */
    public void setPrMsg(String prMsg) {
        this.prMsg = prMsg;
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
        dest.writeString(username);
        dest.writeString(password);
        dest.writeLong(expireTime);
        dest.writeInt(accountType);
        // Booleans travel as int 1 or 0, here and for debug and amazonEnable.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(location);
        dest.writeInt(port);
        dest.writeString(ca);
        dest.writeLong(certTime);
        dest.writeString(info);
        dest.writeInt(debug ? 1 : 0);
        dest.writeInt(version);
        dest.writeInt(amazonEnable ? 1 : 0);
        dest.writeString(paymentService);
        dest.writeString(promoteUrl);
        dest.writeString(promoteTitle);
        dest.writeString(prUrl);
        dest.writeString(prTitle);
        dest.writeString(prMsg);
    }

    /**
     * Raw Creator port, so createFromParcel returns Object and callers must cast the result to
     * VpnProfile.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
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
     * Reads fields back in exactly the order writeToParcel wrote them. disconnectRequested is not in
     * the parcel and is reset to false.
     */
    private VpnProfile(Parcel parcel) {
        disconnectRequested = false;
        name = parcel.readString();
        username = parcel.readString();
        password = parcel.readString();
        expireTime = parcel.readLong();
        accountType = parcel.readInt();
        // Any stored value other than 1 reads as false.
        enabled = parcel.readInt() == 1;
        location = parcel.readInt();
        port = parcel.readInt();
        ca = parcel.readString();
        certTime = parcel.readLong();
        info = parcel.readString();
        debug = parcel.readInt() == 1;
        version = parcel.readInt();
        amazonEnable = parcel.readInt() == 1;
        paymentService = parcel.readString();
        promoteUrl = parcel.readString();
        promoteTitle = parcel.readString();
        prUrl = parcel.readString();
        prTitle = parcel.readString();
        prMsg = parcel.readString();
    }
}
