/*
 * Talks to the gateway service over HTTPS to acquire or extend a VPN profile and to report errors,
 * and keeps server certificates in local files. Each network call walks ServiceConfig's gateway
 * list in order and stops at the first gateway that succeeds. HttpException, UnauthorizedException
 * and ConnectionException, which also covers a malformed or null response body, move on to the
 * next gateway, while status errors reported by the server stop the walk and reach the caller. A
 * successful acquire response also replaces the stored gateway list with the returned host names
 * and times reachability probes against them to choose the profile's server.
 */
package com.lantelor.supervpn.service;

import android.content.Context;

import com.lantelor.supervpn.exception.ConnectionException;
import com.lantelor.supervpn.exception.DetailedException;
import com.lantelor.supervpn.exception.ErrorCodeException;
import com.lantelor.supervpn.exception.HttpException;
import com.lantelor.supervpn.exception.InternalException;
import com.lantelor.supervpn.exception.StorageException;
import com.lantelor.supervpn.exception.UnauthorizedException;
import com.lantelor.supervpn.model.ServerInfo;
import com.lantelor.supervpn.model.VpnProfile;
import com.lantelor.supervpn.util.AppUtils;
import com.lantelor.supervpn.util.HttpClientWrapper;
import com.lantelor.supervpn.util.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnApi {
    private Context context;

    public VpnApi(Context context) {
        this.context = context;
    }

    /**
     * Only the expiry of profile changes, taken from the first gateway whose response has status
     * 0; the profile's name is sent as the gateway parameter. An empty gateway list, or every
     * gateway failing, ends in HttpException.
     */
    public void extend(VpnProfile profile, String secret, ServiceConfig serviceConfig) {

        List gatewayList = serviceConfig.getVpnGateways();
        for (Object gw : gatewayList) {
            try {
                String url = "https://" + gw + "/m/extend.json";
                HttpClientWrapper hp = HttpClientWrapper.create(url);

                hp.addParam("username", profile.getUsername());
                hp.addParam("secret", secret);
                hp.addParam("gateway", profile.getName());
                hp.setJsonBody(true);

                String responseStr = hp.request();
                // InternalException, DetailedException and StorageException from parsing are not
                // caught in this loop, so a status error from one gateway stops the attempt
                // without trying the rest.
                VpnProfile extended = parseExtendJson(responseStr, serviceConfig);
                profile.setExpireTime(extended.getExpireTime());
                return;
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (UnauthorizedException e) {
                e.printStackTrace();
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }

        throw new HttpException();
    }

    /**
     * Each attempt also sends the stored preferred and excluded gateways; a null location is sent
     * as the text "null", since String.valueOf takes the Object overload.
     */
    public VpnProfile acquireVpnProfile(String username, String secret, Integer location, ServiceConfig serviceConfig, String imsi, int version) {
        List gatewayList = serviceConfig.getVpnGateways();
        for (Object gw : gatewayList) {
            try {
                String url = "https://" + gw + "/m/vpnAcquire.json";
                HttpClientWrapper hp = HttpClientWrapper.create(url);
                hp.addParam("username", username);
                hp.addParam("preferGateway", serviceConfig.getPreferGateway());
                hp.addParam("excludeGateway", serviceConfig.getExcludeGateway());
                hp.addParam("location", String.valueOf(location));
                hp.addParam("secret", secret);
                hp.addParam("portSupport", "true");
                hp.addParam("imsi", imsi);
                hp.addParam("version", String.valueOf(version));
                hp.setJsonBody(true);

                String responseStr = hp.request();
                // Returns from the first gateway that succeeds; ErrorCodeException,
                // InternalException, DetailedException or StorageException from parsing end the
                // loop at once.
                return parseAcquireJson(responseStr, serviceConfig);
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (UnauthorizedException e) {
                e.printStackTrace();
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }

        throw new HttpException();
    }

    /**
     * Maps the status: 0 builds a profile with credentials, expiry and account fields; -5 gives
     * InternalException; -2 gives DetailedException carrying msg and upgradeUrl; any other value,
     * including the -1 used when status is absent, gives StorageException.
     */
    private VpnProfile parseExtendJson(String responseStr, ServiceConfig serviceConfig) {
        try {
            JSONObject responseJson = new JSONObject(responseStr);
            int status = JsonUtils.getIntOrDefault(responseJson, "status", -1);
            JSONObject data = JsonUtils.getJsonObject(responseJson, "data");

            if (0 == status) {
                VpnProfile p = new VpnProfile();

                p.setUsername(JsonUtils.getStringSafe(data, "username"));
                p.setPassword(JsonUtils.getStringSafe(data, "password"));

                long offset = JsonUtils.getLong(data, "expire");
                // expire is an offset in seconds from now: expire 3600 gives the current time plus
                // 3,600,000 ms.
                p.setExpireTime(Calendar.getInstance().getTimeInMillis() + offset * 1000L);

                p.setAccountType(JsonUtils.getIntOrDefault(data, "accountType", 1));
                p.setEnabled(JsonUtils.getBoolean(data, "isAcquire"));

                return p;
            } else {
                String msg = JsonUtils.getStringSafe(responseJson, "msg");
                if (-5 == status) {
                    throw new InternalException();
                } else if (-2 == status) {
                    String upgradeUrl = JsonUtils.getStringSafe(data, "upgradeUrl");
                    throw new DetailedException(msg, upgradeUrl);
                } else {
                    throw new StorageException();
                }
            }

        } catch (InternalException e) {
            // These catches rethrow unchanged; without them the final Exception handler would turn
            // them into StorageException.
            throw e;
        } catch (DetailedException e) {
            throw e;
        } catch (StorageException e) {
            throw e;
        } catch (JSONException e) {
            // A malformed body becomes ConnectionException, which the gateway loops catch, so the
            // next gateway is tried.
            throw new ConnectionException();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }

    /**
     * Same status mapping as parseExtendJson, plus -6, which gives ErrorCodeException carrying the
     * apk value; a null body is routed through JSONException so it also becomes
     * ConnectionException.
     */
    private VpnProfile parseAcquireJson(String responseStr, ServiceConfig serviceConfig) {
        try {
            if (responseStr == null) {
                throw new JSONException("null json");
            }
            JSONObject responseJson = new JSONObject(responseStr);
            int status = JsonUtils.getIntOrDefault(responseJson, "status", -1);
            JSONObject data = JsonUtils.getJsonObject(responseJson, "data");

            if (0 == status) {
                // Entries that fail to parse are dropped; an empty result makes speedTest throw on
                // get(0), which the final catch reports as StorageException.
                List list = parseGatewayJson(JsonUtils.getJsonArray(data, "gatewayList"));

                List hostNames = new ArrayList();
                for (Object obj : list) {
                    ServerInfo s = (ServerInfo) obj;
                    hostNames.add(s.getName());
                }

                // The stored list is replaced before the speed test, so later calls to
                // getVpnGateways try the built-in hosts first and then these names.
                serviceConfig.setVpnGateways(hostNames);

                // 测速获得一个网关
                ServerInfo server = speedTest(list);

                VpnProfile p = new VpnProfile();
                p.setUsername(JsonUtils.getStringSafe(data, "username"));
                p.setPassword(JsonUtils.getStringSafe(data, "password"));
                p.setLocation(server.getLocation());
                p.setName(server.getName());
                p.setPort(server.getPort());
                p.setCa(server.getCert());
                p.setCertTime(server.getCertTime());
                // May be null when reading the info object throws.
                p.setInfo(parseInfo(data));
                p.setDebug(JsonUtils.getBoolean(data, "debug"));
                p.setVersion(JsonUtils.getIntOrDefault(data, "version", 0));
                p.setAmazonEnable(JsonUtils.getBoolean(data, "amazon"));
                p.setPaymentService(JsonUtils.getStringSafe(data, "paymentService"));

                long offset = JsonUtils.getLong(data, "expire");
                p.setExpireTime(Calendar.getInstance().getTimeInMillis() + offset * 1000L);

                p.setAccountType(JsonUtils.getIntOrDefault(data, "accountType", 1));
                p.setEnabled(JsonUtils.getBoolean(data, "isAcquire"));
                p.setPromoteUrl(JsonUtils.getStringSafe(data, "promoteUrl"));
                p.setPromoteTitle(JsonUtils.getStringSafe(data, "promoteTitle"));

                p.setPrUrl(JsonUtils.getStringSafe(data, "prUrl"));
                p.setPrTitle(JsonUtils.getStringSafe(data, "prTitle"));
                p.setPrMsg(JsonUtils.getStringSafe(data, "prMsg"));

                return p;
            } else {
                String msg = JsonUtils.getStringSafe(responseJson, "msg");
                if (-6 == status) {
                    String apk = JsonUtils.getStringSafe(data, "apk");
                    throw new ErrorCodeException(apk);
                } else if (-5 == status) {
                    throw new InternalException();
                } else if (-2 == status) {
                    String upgradeUrl = JsonUtils.getStringSafe(data, "upgradeUrl");
                    throw new DetailedException(msg, upgradeUrl);
                } else {
                    throw new StorageException();
                }
            }

        } catch (ErrorCodeException e) {
            throw e;
        } catch (InternalException e) {
            throw e;
        } catch (DetailedException e) {
            throw e;
        } catch (StorageException e) {
            throw e;
        } catch (JSONException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException();
        }
    }

    /**
     * 从json里解析出当前语言的信息，没有则用英文
     */
    private String parseInfo(JSONObject json) {
        // With default language "de" and info {"de": "", "en": "x"}, the empty German text falls
        // through to "x"; any exception while reading returns null.
        try {
            JSONObject info = JsonUtils.getJsonObject(json, "info");
            String language = Locale.getDefault().getLanguage();
            String infoByLan = JsonUtils.getStringSafe(info, language);
            if (infoByLan != null && infoByLan.length() != 0) {
                return infoByLan;
            } else {
                return JsonUtils.getStringSafe(info, "en");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Probes gateways in list order, stores each measured speed on its ServerInfo, and stops after
     * four hosts answer with a positive speed; later hosts are not probed. The whole list, probed
     * or not, is then sorted in place by ServerInfo's own ordering and the first element is
     * returned, so the list must not be empty.
     */
    ServerInfo speedTest(List gatewayList) {
        int pingCount = 0;
        for (Iterator i = gatewayList.iterator(); i.hasNext(); ) {
            ServerInfo s = (ServerInfo) i.next();

            long speed = getGatewaySpeedByPing(s.getName());

            // 速度达到160K，直接使用，休眠0.6秒
            if (speed > 160L * 1024L) {
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return s;
            }

            s.setSpeed(speed);

            if (speed > 0L) {
                pingCount++;
                if (pingCount >= 4) {
                    break;
                }
            }
        }

        Collections.sort(gatewayList);
        return (ServerInfo) gatewayList.get(0);
    }

    /**
     * 实测该网关的速度
     */
    private long getGatewaySpeedByPing(String host) {
        // Stays 0 when name lookup fails, when either reachability check fails, or when any
        // exception is thrown. Each check waits up to 2000 ms, so one host can block for about 4 s
        // plus lookup time.
        long speed = 0L;
        try {
            InetAddress addr = InetAddress.getByName(host);

            long timeStart = Calendar.getInstance().getTimeInMillis();
            boolean reachable = addr.isReachable(2000);
            boolean reachable2 = addr.isReachable(2000);
            long timeEnd = Calendar.getInstance().getTimeInMillis();

            if (reachable && reachable2) {
                long time = timeEnd - timeStart;
                if (time > 0L) {
                    // 50 KiB divided by the milliseconds both checks took together: 200 ms gives
                    // 51200 / 200 = 256.
                    speed = (50L * 1024L) / time;
                } else {
                    speed = 100L;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return speed;
    }

    /**
     * 从json里解析出网关列表
     */
    private List parseGatewayJson(JSONArray jsonArray) {
        List list = new ArrayList();

        // A null array gives an empty list; an entry whose read throws is logged and skipped, so
        // the entries after it are still parsed.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    ServerInfo server = new ServerInfo();
                    server.setName(JsonUtils.getString(jo, "gateway"));
                    server.setCertTime(JsonUtils.getLong(jo, "certTime"));
                    server.setCert(JsonUtils.getStringSafe(jo, "cert"));
                    int port = JsonUtils.getIntOrDefault(jo, "port", 0);
                    // A missing or zero port falls back to 500.
                    if (port == 0) {
                        port = 500;
                    }
                    server.setPort(port);
                    server.setLocation(JsonUtils.getIntOrDefault(jo, "location", 0));

                    list.add(server);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * Stores the certificate text in cert2 inside the app's files directory as host_timestamp; for
     * example, host gw1 with timestamp 42 gives cert2/gw1_42. The text is encoded with the
     * platform default charset, and any failure deletes the file and surfaces as HttpException.
     */
    public void writeCert(String host, String cert, long timestamp) {
        File dir = new File(context.getFilesDir(), "cert2");
        File f = new File(dir, host + "_" + timestamp);
        try {
            byte[] content = cert.getBytes();
            if (!dir.exists()) {
                // mkdir creates only the single cert2 level; getFilesDir supplies the directory
                // above it.
                dir.mkdir();
            }

            FileOutputStream fout = new FileOutputStream(f);
            try {
                fout.write(content);
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            f.delete();
            throw new HttpException();
        }
    }

    /**
     * Uses host directly as the file name, with no timestamp suffix, so the caller must pass the
     * full name writeCert produced, such as gw1_42; a missing file throws FileNotFoundException.
     */
    public InputStream getCertInput(String host) throws FileNotFoundException {
        File dir = new File(context.getFilesDir(), "cert2");
        File f = new File(dir, host);
        return new FileInputStream(f);
    }

    /**
     * Sends the report on a new background thread and returns at once. Gateways are tried in order
     * until one request completes without throwing, and every failure is only logged, so the
     * caller never learns the outcome.
     */
    public void logError(final Context context, final String gateway, final int errorState) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the gateway list through the Context passed in, not the one held by this
                // object.
                List gatewayList = ServiceConfig.get(context).getVpnGateways();
                for (Object gw : gatewayList) {
                    try {
                        String url = "https://" + gw + "/m/error.json";
                        HttpClientWrapper hp = HttpClientWrapper.create(url);
                        hp.addParam("name", gateway);
                        hp.addParam("errorState", "" + errorState);
                        // The app's version code from AppUtils, sent as text alongside the gateway
                        // name and error state.
                        hp.addParam("version", "" + AppUtils.getVersionCode(context));
                        hp.setJsonBody(true);

                        hp.request();

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
}
