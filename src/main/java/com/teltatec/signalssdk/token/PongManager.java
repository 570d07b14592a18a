/*
 * Fetches a pong token from a server and keeps it both in memory and in the preference store along
 * with an expiry time. sendPong runs on a PONG background task: if the stored token has not
 * expired it skips the request, otherwise it calls ServiceClient with a SessionInfo and stores the
 * result. getToken lazily fills the in-memory copy from the store or a placeholder, and shares the
 * instance lock with the task that writes a fresh token. A TokenReadyListener is told when a
 * usable token exists, and failures are logged locally and reported through RemoteLogger with
 * codes 7000 or 7001.
 */
package com.teltatec.signalssdk.token;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.model.tls.SessionInfo;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.sdk.TokenReadyListener;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Manages the lifecycle of the PONG token for the SDK.
 * The token is stored in SDK cache and refreshed as per the rate given by the server.
 */
public final class PongManager {

    /**
     * Built once at class load, so the placeholder differs between processes but stays fixed
     * within one.
     */
    static final String uninitializedToken = "uninitialized_token_" + System.currentTimeMillis();

    @NonNull private final Globals globals;

    @NonNull private final ServiceClient serviceClient;
    @NonNull private final RemoteLogger errorLogger;
    @NonNull private final MetricsCollector metricsManager;
    @NonNull private final String endpoint;

    private String token; //in-memory cache
    private final boolean enabled;

    public PongManager(@NonNull final RemoteLogger errorLogger,
                       @NonNull final MetricsCollector metricsManager,
                       @NonNull final ServiceClient serviceClient,
                       @NonNull final Globals globals,
                       @NonNull String endpoint,
                       final boolean enabled) {
        this.errorLogger = errorLogger;
        this.metricsManager = metricsManager;
        this.serviceClient = serviceClient;
        this.globals = globals;
        // An empty or null endpoint falls back to the default CDN host from Constants.
        this.endpoint = TextUtils.isEmpty(endpoint) ? Constants.defaultCdnHost : endpoint;
        this.enabled = enabled;
    }

    @Nullable
    private String loadCachedToken() {
        String token = null;
        try {
            final PreferenceStore store = new PreferenceStore(globals);
            token = store.getPongToken();
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Failed to get token from cache");
        }
        return token;
    }

    /**
     * Produces "versionName (versionCode)", such as "2.1.0 (45)"; any lookup failure is logged and
     * yields "".
     */
    private String getAppVersion() {
        String appVersion = "";
        try {
            PackageInfo pInfo = globals.getContext().getPackageManager().getPackageInfo(globals.getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            return version + " (" + verCode + ")";
        } catch (Exception e) {
            Logger.logException(e);
        }
        return appVersion;
    }

    /*
    Returns a non-null value
    If the actual token is not yet available, it returns an internal placeholder value
     */
    @NonNull
    synchronized String getToken() {
        // Once filled, even with the placeholder, the store is not read again; only a successful
        // sendPong replaces the value.
        if (TextUtils.isEmpty(token)) {
            //lazy init token
            String cachedToken = loadCachedToken();
            if (TextUtils.isEmpty(cachedToken)) {
                cachedToken = uninitializedToken;
            }
            token = cachedToken;
        }
        return token;
    }

    /**
     * When disabled this returns at once and the listener is never called.
     */
    void sendPong(final boolean appLaunch, @NonNull final TokenReadyListener tokenReadyListener) {
        if (!enabled) {
            return;
        }
        try {
            TaskExecutor.execute(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {
                    try {
                        final PreferenceStore store = new PreferenceStore(globals);
                        long expiryTime = 0;
                        try {
                            expiryTime = store.getPongRefreshTs(0);
                        } catch (Exception e) {
                            Logger.warnWithException(e, "failed to read cached token");
                        }
                        // A stored expiry still in the future plus a non-empty stored token means
                        // no request is made; the in-memory token is not touched on this path.
                        if (System.currentTimeMillis() <= expiryTime &&
                                !TextUtils.isEmpty(loadCachedToken())) {
                            // Only an app launch reports a cached token; other calls with a valid
                            // cache return silently.
                            if (appLaunch) {
                                metricsManager.getLaunchTimer().markResume(0);
                                tokenReadyListener.onTokenReady();
                            }
                            return;
                        }

                        // Elapsed realtime is used for the launch timer so wall-clock changes do
                        // not skew it.
                        long startTime = SystemClock.elapsedRealtime();
                        SessionInfo sessionInfo = new SessionInfo(
                                globals.getAppId(),
                                globals.getDeviceId(),
                                Constants.deviceType,
                                globals.getVersionName(),
                                getAppVersion());

                        // A blocking call on this background thread; a failure here leaves the old
                        // token and expiry in place and skips the listener.
                        PongToken decodedToken = serviceClient.sendPong(endpoint, sessionInfo);

                        // Locked on the same monitor as getToken so readers see either the old or
                        // the new token.
                        synchronized (PongManager.this) {
                            token = decodedToken.getToken();
                        }
                        metricsManager.getLaunchTimer().markResume(startTime);
                        // The expiry is absolute: with the default refresh of 604800 seconds it
                        // lies one week after now.
                        store.savePongToken(decodedToken.getToken(),
                                System.currentTimeMillis() + decodedToken.getRefreshRateMillis());
                        tokenReadyListener.onTokenReady();
                    } catch (JSONException e) {
                        Logger.logException(e);
                        // Code 7000 marks failures inside the task, whether JSON building,
                        // encoding or the request itself.
                        errorLogger.sendLog(new ErrorReport(e, "failed to create pong json",
                                7000));
                    } catch (UnsupportedEncodingException e) {
                        Logger.logException(e);
                        errorLogger.sendLog(new ErrorReport(e, "pong base64 encoding failed",
                                7000));
                    } catch (Exception e) {
                        Logger.logException(e);
                        errorLogger.sendLog(new ErrorReport(e, "pong request failed",
                                7000));
                    }
                }
            }, TaskExecutor.TaskType.PONG);
        } catch (Exception e) {
            // Code 7001 marks failure to schedule the task at all, in which case nothing is
            // fetched.
            Logger.errorWithMessage(e, "Failed to execute pong task");
            errorLogger.sendLog(new ErrorReport(e, "Failed to execute pong task",
                    7001));
        }
    }
}
