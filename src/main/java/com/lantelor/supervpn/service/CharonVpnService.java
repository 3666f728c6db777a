/*
 * Runs a VPN service that turns start-intent commands into jobs on one background handler thread,
 * so acquire, connect, disconnect and extend jobs run one at a time in the order they are posted.
 * The acquire job gets a profile from VpnApi, writes the server certificate and chains into the
 * connect job, which starts the native IKE daemon through JNI. Status codes reach updateStatus,
 * and BuilderAdapter lets the native side configure and establish the tunnel interface. Every
 * setVpnState call sends an in-package broadcast of the state, error code and profile. Two
 * main-thread handlers hold timers: an auto-disconnect at profile expiry, guarded by a session
 * token, and a renewal warning notification.
 */
package com.lantelor.supervpn.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lantelor.supervpn.exception.ErrorCodeException;
import com.lantelor.supervpn.exception.InternalException;
import com.lantelor.supervpn.exception.StorageException;
import com.lantelor.supervpn.exception.HttpException;
import com.lantelor.supervpn.exception.DetailedException;
import com.lantelor.supervpn.util.AppUtils;
import com.lantelor.supervpn.util.TorrentAppRegistry;
import com.lantelor.supervpn.model.VpnProfile;
import com.lantelor.supervpn.view.MainActivity;
import com.vpnmaster.mobinet.R;

import java.io.File;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A started VPN service. Its state is shared between the main thread, which runs commands and
 * timers, and the handler thread, which runs the jobs.
 */
public class CharonVpnService extends VpnService {
    private static final String TAG = CharonVpnService.class.getSimpleName();
    /**
     * Passed as the first argument of every initiate() call in VpnConnectJob.
     */
    private static final String VPN_TYPE = "ikev2-eap";

    /**
     * Extra keys of the state broadcast built in sendState().
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_ERROR = "error";
    public static final String KEY_STATE = "state";
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_APK = "apk";
    public static final String KEY_IS_QUERY = "isQuery";

    /**
     * Extra keys used only by the sendMisc() broadcasts.
     */
    public static final String KEY_MISC_ACTION = "misc_action";
    public static final String KEY_MSG = "msg";
    public static final String KEY_UPGRADE_URL = "upgradeUrl";

    /**
     * KEY_TYPE values that let a receiver tell a state broadcast from a misc broadcast on the same
     * action.
     */
    public static final int BROADCAST_TYPE_VPN = 1;
    public static final int BROADCAST_TYPE_MISC = 2;

    public static final int MISC_ACTION_UPGRADE_REQUIRE = 1;
    public static final int MISC_ACTION_NOTIFY = 2;
    public static final int MISC_ACTION_PAYMENT_SERVICE_REQUIRE = 102;

    /**
     * Public states sent as KEY_STATE. They are separate from the native status codes further
     * down, which updateStatus() maps onto these.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACQUIRING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;
    public static final int STATE_DISCONNECT_WAITING = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_EXTENDING = 7;
    public static final int STATE_EXTENDING_ERROR = 8;
    public static final int STATE_AD_REQUIRE = 9;
    public static final int STATE_AD_SHOWED = 10;

    /**
     * Sent as KEY_ERROR. setVpnState() excludes the current gateway for every error code except
     * ERROR_AUTH_FAILED.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_AUTH_FAILED = 1;
    public static final int ERROR_PEER_AUTH_FAILED = 2;
    public static final int ERROR_LOOKUP_FAILED = 3;
    public static final int ERROR_UNREACHABLE = 4;
    public static final int ERROR_NETWORK_FAILED = 5;
    public static final int ERROR_ACQUIRE_FAILED = 6;
    public static final int ERROR_UPGRADE_REQUIRED = 7;
    public static final int ERROR_BLOCK = 9;
    public static final int ERROR_APK_DOWNLOAD = 10;
    public static final int ERROR_GENERIC_ERROR = 11;
    public static final int ERROR_CERT = 12;

    /**
     * Read from KEY_COMMAND. onStartCommand acts on PREPARE, DISCONNECT, QUERY and EXTEND, and
     * treats any other value as a no-op.
     */
    public static final int COMMAND_PREPARE = 1;
    public static final int COMMAND_CONNECT = 2;
    public static final int COMMAND_DISCONNECT = 3;
    public static final int COMMAND_QUERY = 4;
    public static final int COMMAND_SET_AD_SHOW = 5;
    public static final int COMMAND_EXTEND = 6;

    public static final String KEY_COMMAND = "command";
    public static final String KEY_LOCATION = "location";

    /**
     * Status codes accepted by updateStatus(), 1 through 7. Any other value is logged and handled
     * as a generic error.
     */
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_CHILD_SA_DOWN = 2;
    static final int STATE_AUTH_ERROR = 3;
    static final int STATE_PEER_AUTH_ERROR = 4;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_UNREACHABLE_ERROR = 6;
    static final int STATE_GENERIC_ERROR = 7;

    public static final String LOG_FILE = "charon.log";

    private VpnProfile currentProfile;
    /**
     * Held around initializeCharon() and initiate() so that native start-up runs as one step.
     */
    private final Object locker = new Object();

    private TelephonyManager tm;
    /**
     * vpnHandler runs the jobs on handlerThread. uiHandler and delayHandler are created in
     * onCreate and so use the main looper: uiHandler holds the expiry timers and delayHandler the
     * renewal warning.
     */
    private Handler vpnHandler, uiHandler, delayHandler;
    private HandlerThread handlerThread;

    private String mLogFile;
    /**
     * Session token, set to the current time in milliseconds by refreshToken() and read under the
     * same instance monitor.
     */
    private long currentVpnToken;

    static {
        // Runs once when the class is first initialized, before any native method below can be
        // called; if any library is missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("crypto");
        System.loadLibrary("strongswan");
        System.loadLibrary("hydra");
        System.loadLibrary("charon");
        System.loadLibrary("ipsec");
        System.loadLibrary("androidbridge");
    }

    /**
     * Returns whether native start-up succeeded; charonInited is set only after a true result.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile, boolean byod);

    /**
     * Its result is the secret sent with both acquireVpnProfile() and extend().
     */
    public native String buildSecret(TelephonyManager tm, String imei);

    /**
     * Every argument except the type comes from the current profile.
     */
    public native void initiate(String type, String serverName, String username, String password, int port, long certTime);

    public native void deinitializeCharon();

    private int vpnState;
    private int vpnErrorState;
    /**
     * Set only from an ErrorCodeException code; once set, it is included in every later state
     * broadcast.
     */
    private String apkDownload;
    /**
     * Boxed value from the PREPARE intent, 0 when the extra is absent, passed on to
     * acquireVpnProfile().
     */
    private Integer location;

    private VpnApi vpnApi;
    private ServiceConfig config;
    private String broadcastAction;

    /**
     * True between a successful initiate() and the next deinitVpn(); it is guarded by the instance
     * monitor in deinitVpn().
     */
    private boolean charonInited = false;

    /**
     * Selectors for showNotification(); any value other than DISCONNECTED or WARNING shows the
     * connected text.
     */
    private static final int NOTIFY_DISCONNECTED = 1;
    private static final int NOTIFY_CONNECTED = 2;
    private static final int NOTIFY_WARNING = 3;

    /**
     * All notifications share this ID, so each one replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without extras falls through with command 0 and does nothing.
        if (intent != null) {
            int command = intent.getIntExtra(KEY_COMMAND, 0);
            if (command == COMMAND_PREPARE) {
                // Stored before the acquire job is posted, so the job reads this request's
                // location.
                location = intent.getIntExtra(KEY_LOCATION, 0);
                acquireConnection();
            } else if (command == COMMAND_DISCONNECT) {
                stopCurrentConnection();
            } else if (command == COMMAND_QUERY) {
                // Rebroadcasts the current state with isQuery true and leaves it unchanged.
                sendState(vpnState, vpnErrorState, currentProfile, true);
            } else if (command == COMMAND_EXTEND) {
                startExtending();
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Private log path handed to initializeCharon().
        mLogFile = getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
        uiHandler = new Handler();
        delayHandler = new Handler();
        // A single thread, so jobs posted to vpnHandler never overlap.
        handlerThread = new HandlerThread("supervpn");
        handlerThread.start();
        vpnHandler = new Handler(handlerThread.getLooper());
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        config = ServiceConfig.get(this);
        vpnApi = new VpnApi(this);
        broadcastAction = getString(R.string.action_name);
    }

    @Override
    public void onRevoke() {
        stopCurrentConnection();
    }

    @Override
    public void onDestroy() {
        // Quitting drops any jobs still queued on the VPN thread; the timers and a running charon
        // go with the service.
        handlerThread.quit();
        uiHandler.removeCallbacksAndMessages(null);
        clearWarningDelay();
        deinitVpn();
    }

    /**
     * Shares the instance monitor with isSameToken(). Example: a timer holding token 1000 stops
     * matching once a refresh at time 2000 sets the token to 2000. Two refreshes in the same
     * millisecond give equal tokens.
     */
    private synchronized long refreshToken() {
        currentVpnToken = Calendar.getInstance().getTimeInMillis();
        return currentVpnToken;
    }

    private synchronized boolean isSameToken(long seed) {
        return currentVpnToken == seed;
    }

    /**
     * setPackage limits delivery to receivers in this app. The profile may be null before the
     * first acquire.
     */
    private void sendState(int state, int substate, VpnProfile profile, boolean isQuery) {
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(KEY_TYPE, BROADCAST_TYPE_VPN);
        intent.putExtra(KEY_STATE, state);
        intent.putExtra(KEY_ERROR, substate);
        intent.putExtra(KEY_PROFILE, profile);
        intent.putExtra(KEY_IS_QUERY, isQuery);
        intent.putExtra(KEY_APK, apkDownload);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Attaches currentProfile as it stands at call time, which may still be the previous session's
     * profile.
     */
    private void sendMisc(int action, String message) {
        Intent intent = new Intent(broadcastAction);
        intent.setPackage(getPackageName());
        intent.putExtra(KEY_TYPE, BROADCAST_TYPE_MISC);
        intent.putExtra(KEY_MISC_ACTION, action);
        intent.putExtra(KEY_MSG, message);
        intent.putExtra(KEY_PROFILE, currentProfile);
        sendBroadcast(intent);
    }

    private void sendMisc(int action, String message, String upgradeUrl) {
        Intent intent = new Intent(broadcastAction);
        intent.setPackage(getPackageName());
        intent.putExtra(KEY_TYPE, BROADCAST_TYPE_MISC);
        intent.putExtra(KEY_MISC_ACTION, action);
        intent.putExtra(KEY_MSG, message);
        intent.putExtra(KEY_UPGRADE_URL, upgradeUrl);
        intent.putExtra(KEY_PROFILE, currentProfile);
        sendBroadcast(intent);
    }

    /**
     * The state changes at once on the calling thread. The queued job runs after any job already
     * posted and ends in STATE_IDLE.
     */
    private void stopCurrentConnection() {
        setVpnState(STATE_DISCONNECTING, ERROR_NO_ERROR);
        vpnHandler.post(new VpnDisconnectJob());
    }

    /**
     * Clears any connected, disconnected or warning notification before the new attempt starts.
     */
    private void acquireConnection() {
        setVpnState(STATE_ACQUIRING, ERROR_NO_ERROR);
        hideNotification();
        vpnHandler.post(new VpnAcquireJob());
    }

    /**
     * Posted from the acquire job on the VPN thread, so the connect job runs after anything
     * already queued.
     */
    private void startConnection() {
        setVpnState(STATE_CONNECTING, ERROR_NO_ERROR);
        vpnHandler.post(new VpnConnectJob());
    }


    private void startExtending() {
        setVpnState(STATE_EXTENDING, ERROR_NO_ERROR);
        vpnHandler.post(new VpnExtendJob());
    }

    /**
     * Example: for STATE_ERROR with ERROR_UNREACHABLE and profile "gw", the preferred gateway is
     * cleared, "gw" is excluded and the error is logged. With ERROR_AUTH_FAILED, only the
     * preference is cleared.
     */
    private synchronized void setVpnState(int state, int substate) {
        vpnState = state;
        vpnErrorState = substate;
        if (state == STATE_CONNECTED) {
            if (currentProfile != null) {
                config.setPreferGateway(currentProfile.getName());
            }
        } else if (state == STATE_ERROR) {
            config.setPreferGateway(null);
            if (substate != ERROR_AUTH_FAILED) {
                if (currentProfile != null) {
                    config.setExcludeGateway(currentProfile.getName());
                    vpnApi.logError(this.getApplicationContext(), currentProfile.getName(), substate);
                }
            }
        }
        // Sent while the monitor is held, so broadcasts go out in the same order as the state
        // changes.
        sendState(state, substate, currentProfile, false);
    }

    /**
     * Returns false without trying for an empty action. It returns true only when startService()
     * resolves a component; any exception it throws is logged and turned into false.
     */
    private boolean startPaymentService(String action) {
        if (action.length() > 0) {
            Intent i = new Intent(action);
            // Restricts the intent to one fixed package, so only that app's service can match.
            i.setPackage("com.vpnmaster.artemisobis");
            try {
                ComponentName c = startService(i);
                if (c != null) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Shows the profile's info text as a long toast; a null profile or empty text shows nothing.
     */
    private void showProfileInfo(VpnProfile profile)  {
        if (profile != null) {
            String info = profile.getInfo();
            if ((info != null) && (info.length() > 0)) {
                Toast.makeText(this, info, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void clearWarningDelay() {
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Any earlier warning timer is removed first, so at most one is pending. Example: a renewal
     * delay of 60000 ms shows the warning a minute later; a delay of 0 or less schedules nothing.
     */
    private void postWarningDelay(VpnProfile profile) {
        if (profile != null) {
            long delay = profile.getTimeUntilRenewal();
            delayHandler.removeCallbacksAndMessages(null);
            if (delay > 0) {
                delayHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // The state is checked when the timer fires, so a disconnect in the
                        // meantime suppresses the warning.
                        if (vpnState == STATE_CONNECTED) {
                            showNotification(NOTIFY_WARNING);
                        }
                    }
                }, delay);
            }
        }
    }


    /**
     * Calling it while nothing is running does nothing and returns false, which is why jobs call
     * it unconditionally before starting over.
     */
    private synchronized boolean deinitVpn() {
        if (charonInited) {
            deinitializeCharon();
            charonInited = false;
            return true;
        }
        return false;
    }

    /**
     * Tapping any notification opens MainActivity; autoCancel false keeps it shown after the tap.
     */
    private void showNotification(int state){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        if (NOTIFY_DISCONNECTED == state) {
            mBuilder.setSmallIcon(R.drawable.icon).setContentTitle(getResources().getString(R.string.notify_disconnected))
                    .setContentText(getResources().getString(R.string.notify_disconnect_info));
        } else if (NOTIFY_WARNING == state) {
            mBuilder.setSmallIcon(R.drawable.icon).setContentTitle(getResources().getString(R.string.notify_extend))
                    .setContentText(getResources().getString(R.string.notify_extend_info));
        } else {
            mBuilder.setSmallIcon(R.drawable.icon).setContentTitle(getResources().getString(R.string.notify_connect))
                    .setContentText(getResources().getString(R.string.notify_connect_info));
        }
        mBuilder.setAutoCancel(false);
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void hideNotification() {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Maps a status code to a public state; each branch goes through setVpnState(), so each one
     * also broadcasts.
     */
    public void updateStatus(int status) {
        VpnProfile profile = currentProfile;
        switch (status) {
            case STATE_CHILD_SA_UP:
                // The token is captured now. If the user disconnects or connects again before
                // expiry, refreshToken() changes it and the timer does nothing.
                final long token = currentVpnToken;
                if (profile != null) {
                    // A delay of 0 or less schedules no auto-disconnect.
                    long delay = profile.getTimeUntilExpiry();
                    if (delay > 0) {
                        uiHandler.postDelayed(new VpnDisconnectDelayJob(token), delay);
                    }
                }
                // The state is set before the warning timer is posted, so the timer sees
                // STATE_CONNECTED.
                setVpnState(STATE_CONNECTED, ERROR_NO_ERROR);
                postWarningDelay(profile);
                showNotification(NOTIFY_CONNECTED);
                break;
            case STATE_CHILD_SA_DOWN:
                // The tunnel going down reports idle with no error, so no gateway is excluded.
                setVpnState(STATE_IDLE, ERROR_NO_ERROR);
                clearWarningDelay();
                showNotification(NOTIFY_DISCONNECTED);
                break;
            case STATE_AUTH_ERROR:
                // VpnDisconnectJob sets disconnectRequested, so an auth error that follows a user
                // disconnect is reported as idle. Otherwise it becomes ERROR_NETWORK_FAILED, which also
                // excludes the gateway in setVpnState().
                if (profile != null && profile.disconnectRequested) {
                    setVpnState(STATE_IDLE, ERROR_NO_ERROR);
                } else {
                    setVpnState(STATE_ERROR, ERROR_NETWORK_FAILED);
                }
                break;
            // The remaining codes map one-to-one onto public error codes, and each of them
            // excludes the gateway.
            case STATE_PEER_AUTH_ERROR:
                setVpnState(STATE_ERROR, ERROR_PEER_AUTH_FAILED);
                break;
            case STATE_LOOKUP_ERROR:
                setVpnState(STATE_ERROR, ERROR_LOOKUP_FAILED);
                break;
            case STATE_UNREACHABLE_ERROR:
                setVpnState(STATE_ERROR, ERROR_UNREACHABLE);
                break;
            case STATE_GENERIC_ERROR:
                setVpnState(STATE_ERROR, ERROR_GENERIC_ERROR);
                break;
            default:
                Log.e(TAG, "Unknown status code received");
                setVpnState(STATE_ERROR, ERROR_GENERIC_ERROR);
                break;
        }
    }

    /**
     * Returns a one-element chain, or null on any failure. The file name joins gateway and certTime,
     * e.g. gateway "gw" with certTime 42 reads "gw_42".
     */
    private byte[][] getTrustedCertificates(String gateway, long certTime) {
        // Reads one X.509 certificate from the stream VpnApi opens for that name and re-encodes it
        // with getEncoded().
        byte[][] chainBytes = null;
        ArrayList<byte[]> certChainBytes = new ArrayList<byte[]>();
        try {
            final CertificateFactory certFactory =
                    CertificateFactory.getInstance("X.509");
            final InputStream in = vpnApi.getCertInput(gateway + "_" + certTime);
            try {
                final Certificate cert = certFactory.generateCertificate(in);
                certChainBytes.add(cert.getEncoded());
            } finally {
                // The stream is closed even when parsing fails. Any exception, including one from
                // opening the stream, leaves the result null.
                in.close();
            }
            chainBytes = certChainBytes.toArray(new byte[certChainBytes.size()][]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chainBytes;
    }

    /**
     * Passes a null alias to KeyChain and returns null when there is no chain or it is empty.
     * KeyChain calls block, so they must not run on the main thread.
     */
    private byte[][] getUserCertificate() throws KeyChainException, InterruptedException, CertificateEncodingException {
        byte[][] certChainBytes = null;
        final X509Certificate[] chain = KeyChain.getCertificateChain(this.getApplicationContext(), null);
        if (chain != null && chain.length != 0) {
            final ArrayList<byte[]> certBytes = new ArrayList<byte[]>();
            for (final X509Certificate cert : chain) {
                certBytes.add(cert.getEncoded());
            }
            certChainBytes = certBytes.toArray(new byte[certBytes.size()][]);
        }
        return certChainBytes;
    }

    /**
     * Uses the same null alias as getUserCertificate().
     */
    private PrivateKey getUserKey() throws KeyChainException, InterruptedException {
        return KeyChain.getPrivateKey(this.getApplicationContext(), null);
    }

    /**
     * Lets the native code configure and establish the VPN interface.
     */
    public class BuilderAdapter {
        /**
         * mBuilder is replaced after each successful establish(); mName is reused as the session
         * name of every builder.
         */
        private final String mName;
        private VpnService.Builder mBuilder;

        public BuilderAdapter(String name) {
            mName = name;
            mBuilder = createBuilder(mName);
        }

        private VpnService.Builder createBuilder(String name) {
            // VpnService.Builder is an inner class, so it needs the enclosing service instance.
            VpnService.Builder builder = CharonVpnService.this.new Builder();
            builder.setSession(mName);
            final Context context = getApplicationContext();

            builder.setConfigureIntent(PendingIntent.getActivity(
                    context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // addDisallowedApplication exists from API 21. Each listed package is kept out of the
            // tunnel, and a package that is not installed makes it throw, which is swallowed so
            // the remaining packages are still applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (final String packageName : TorrentAppRegistry.getPackages()) {
                    try {
                        builder.addDisallowedApplication(packageName);
                    } catch (Exception e) {

                    }
                }
            }
            return builder;
        }

        /**
         * Each add or set method is synchronized on the adapter and returns false instead of
         * throwing when the Builder rejects its argument with IllegalArgumentException, for
         * example a prefix length out of range.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            boolean success = false;
            try {
                mBuilder.addAddress(address, prefixLength);
                success = true;
            } catch (IllegalArgumentException ex) {
            }
            return success;
        }

        public synchronized boolean addDnsServer(String address) {
            boolean success = false;
            try {
                mBuilder.addDnsServer(address);
                success = true;
            } catch (IllegalArgumentException ex) {
            }
            return success;
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            boolean success = false;
            try {
                mBuilder.addRoute(address, prefixLength);
                success = true;
            } catch (IllegalArgumentException ex) {
            }
            return success;
        }

        public synchronized boolean addSearchDomain(String domain) {
            boolean success = false;
            try {
                mBuilder.addSearchDomain(domain);
                success = true;
            } catch (IllegalArgumentException ex) {
            }
            return success;
        }

        public synchronized boolean setMtu(int mtu) {
            boolean success = false;
            try {
                mBuilder.setMtu(mtu);
                success = true;
            } catch (IllegalArgumentException ex) {
            }
            return success;
        }

        /**
         * Returns -1 when establish() throws or returns null, which it does when the app has not
         * been prepared as the VPN.
         */
        public synchronized int establish() {
            ParcelFileDescriptor pfd = null;
            try {
                pfd = mBuilder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            }

            // A fresh builder means the next establish() starts from an empty configuration.
            // detachFd() hands the file descriptor to the caller, and the ParcelFileDescriptor no
            // longer closes it.
            mBuilder = createBuilder(mName);
            return pfd.detachFd();
        }
    }

    /**
     * The flag is set before teardown so that the status reported during teardown is read as a
     * user disconnect.
     */
    private class VpnDisconnectJob implements Runnable {
        @Override
        public void run() {
            if (currentProfile != null) {
                currentProfile.disconnectRequested = true;
            }
            try {
                // A teardown exception is only logged, so the state still ends as idle.
                deinitVpn();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setVpnState(STATE_IDLE, ERROR_NO_ERROR);
            // Refreshing the token cancels the effect of any pending expiry timer.
            refreshToken();
        }
    }

    private class VpnConnectJob implements Runnable {
        @Override
        public void run() {
            // Tears down any running instance first, so no more than one native session exists.
            deinitVpn();
            VpnProfile profile = currentProfile;
            if (profile == null) {
                // Reached when no acquire has succeeded yet.
                setVpnState(STATE_ERROR, ERROR_ACQUIRE_FAILED);
            } else {
                BuilderAdapter builder = new BuilderAdapter("SuperVPN");
                synchronized (locker) {
                    if (initializeCharon(builder, mLogFile, false)) {
                        Log.i(TAG, "charon started");
                        initiate(VPN_TYPE, profile.getName(), profile.getUsername(), profile.getPassword(), profile.getPort(), profile.getCertTime());
                        // Set only after initiate() returns, and within the same lock.
                        charonInited = true;
                    } else {
                        Log.e(TAG, "failed to start charon");
                        // Reported as STATE_IDLE rather than STATE_ERROR, so setVpnState() keeps
                        // the gateway and logs nothing.
                        setVpnState(STATE_IDLE, ERROR_GENERIC_ERROR);
                    }
                }
            }
        }
    }

    private class VpnAcquireJob implements Runnable {
        @Override
        public void run() {
            deinitVpn();
            // A new session starts here, so expiry timers from the one torn down do nothing.
            refreshToken();
            String secret = buildSecret(tm, AppUtils.getDeviceId(CharonVpnService.this));
            VpnProfile profile = null;
            try {
                // Each failure below sets its own error state and stops the job; only success goes
                // on to connect.
                profile = vpnApi.acquireVpnProfile(AppUtils.getDeviceToken(CharonVpnService.this, tm), secret, location, config, AppUtils.getOperator(tm), AppUtils.getVersionCode(CharonVpnService.this));
                showProfileInfo(profile);
            } catch (HttpException e) {
                e.printStackTrace();
                setVpnState(STATE_ERROR, ERROR_ACQUIRE_FAILED);
                return;
            } catch (StorageException e) {
                e.printStackTrace();
                setVpnState(STATE_ERROR, ERROR_ACQUIRE_FAILED);
                return;
            } catch (DetailedException e) {
                setVpnState(STATE_ERROR, ERROR_UPGRADE_REQUIRED);
                sendMisc(MISC_ACTION_UPGRADE_REQUIRE, e.getMessage(), e.getDetail());
                return;
            } catch (InternalException e) {
                setVpnState(STATE_ERROR, ERROR_BLOCK);
                return;
            } catch (ErrorCodeException e) {
                // The code is kept for every later state broadcast through KEY_APK.
                apkDownload = e.getCode();
                setVpnState(STATE_ERROR, ERROR_APK_DOWNLOAD);
                return;
            }
            // Up to here, currentProfile is still the previous session's profile, and the error
            // broadcasts above carry that profile.
            currentProfile = profile;
            sendMisc(MISC_ACTION_NOTIFY, "");
            String paymentService = profile.getPaymentService();
            // A non-empty payment action must start a service before connecting; otherwise the job
            // stops with an upgrade error.
            if (paymentService.length() > 0) {
                if (!startPaymentService(paymentService)) {
                    setVpnState(STATE_ERROR, ERROR_UPGRADE_REQUIRED);
                    sendMisc(MISC_ACTION_PAYMENT_SERVICE_REQUIRE, "");
                    return;
                }
            }
            try {
                // Writes the CA under the profile name and cert time before connecting.
                vpnApi.writeCert(profile.getName(), profile.getCa(), profile.getCertTime());
            } catch (HttpException e) {
                e.printStackTrace();
                setVpnState(STATE_ERROR, ERROR_CERT);
                return;
            }
            startConnection();
        }
    }

    /**
     * Extends the running session without tearing down the native daemon; it needs a current
     * profile.
     */
    private class VpnExtendJob implements Runnable {
        @Override
        public void run() {
            String secret = buildSecret(tm, AppUtils.getDeviceId(CharonVpnService.this));
            try {
                if (currentProfile != null) {
                    vpnApi.extend(currentProfile, secret, config);
                    // A successful extension cancels the renewal warning, restarts its timer from
                    // the new renewal time, moves the expiry timer to the new expiry, and reports
                    // connected again.
                    hideNotification();
                    postWarningDelay(currentProfile);
                    // refreshToken() here stops the expiry timer from the earlier connect, so only
                    // this new timer can disconnect.
                    uiHandler.postDelayed(new VpnDisconnectDelayJob(refreshToken()), currentProfile.getTimeUntilExpiry());
                    setVpnState(STATE_CONNECTED, ERROR_NO_ERROR);
                } else {
                    // With no profile there is nothing to extend.
                    setVpnState(STATE_EXTENDING_ERROR, ERROR_NO_ERROR);
                }
            } catch (DetailedException e){
                sendMisc(MISC_ACTION_UPGRADE_REQUIRE, e.getMessage(), e.getDetail());
            } catch (Exception e) {
                setVpnState(STATE_EXTENDING_ERROR, ERROR_NO_ERROR);
            }
        }
    }

    /**
     * Runs on uiHandler when the profile expires; it holds the token that was current when it was
     * posted.
     */
    private class VpnDisconnectDelayJob implements Runnable {
        private long token;

        private VpnDisconnectDelayJob(long token) {
            this.token = token;
        }

        @Override
        public void run() {
            // The timer acts only if no disconnect or new connection happened since it was scheduled.
            if (isSameToken(token)) {
                stopCurrentConnection();
            }
        }
    }
}
