/*
 * Sends error reports to a remote endpoint as gzipped JSON on a small background pool. sendLog
 * checks that reporting is on and caps how many reports are accepted. It then hands each accepted
 * report to the pool, where postLog builds the body with buildPayload and posts it. Reporting is
 * sampled once per instance at construction and can be switched off at runtime. Failures at every
 * stage are only logged locally and never reach the caller.
 */
package com.teltatec.signalssdk.util;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.json.JsonUtils;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.model.LogPayload;
import com.teltatec.signalssdk.network.HttpException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public class RemoteLogger {

    private Executor executor;
    /**
     * Counts accepted reports; its value at acceptance becomes that report's counter in the
     * payload.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    private String packageName = "";
    private int versionCode = 0;
    private String versionName = "";

    @NonNull
    private final String baseUrl;

    @NonNull
    private final String pointerHost;

    @NonNull
    private final String clientVersion;

    @NonNull
    private final Globals globals;

    private final boolean remoteLogEnabled;
    private boolean enabledByConfig = true;
    private int maxRemoteLogs = 2;

    public RemoteLogger(@NonNull Globals globals, boolean remoteLogEnabled, @Nullable String baseUrl, @NonNull String host) {

        this.globals = globals;
        // Math.random() returns a value in [0, 1), so roughly the fraction
        // Constants.REMOTE_LOG_ENABLED_FACTOR of instances keep remote logging, decided once here.
        this.remoteLogEnabled = remoteLogEnabled && Math.random() <= Constants.REMOTE_LOG_ENABLED_FACTOR;
        this.clientVersion = globals.getVersionName();
        // A null or empty base URL falls back to the default logs host, and either one passes
        // through Utils.ensureHttps.
        this.baseUrl = Utils.ensureHttps(TextUtils.isEmpty(baseUrl) ? Constants.defaultLogsHost : baseUrl);
        this.pointerHost = host;

        if (this.remoteLogEnabled) {
            try {
                // One core thread, at most two, and a queue of ten. When the queue is full and
                // both threads are busy, execute throws RejectedExecutionException, which sendLog
                // catches. If sampling turns logging off, the executor stays null and sendLog does
                // nothing.
                executor = new ThreadPoolExecutor(
                        1,
                        2,
                        20L, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(10));
                // The executor is created first, so a failed package lookup still leaves logging
                // usable with the empty package name and zero version defaults.
                packageName = globals.getContext().getPackageName();
                PackageInfo pInfo = globals.getContext().getPackageManager().getPackageInfo(this.packageName, 0);

                this.versionCode = pInfo.versionCode;
                this.versionName = pInfo.versionName;
            }catch (Exception e){
                Logger.errorWithMessage(e,"Remote logger init - something went wrong");
            }
        }
    }

    private void postLog(@NonNull String message, int errorCode, @Nullable Throwable throwable, int counter) throws Exception {
        URL url;
        HttpURLConnection connection;
        String logEndPoint = Uri.parse(this.baseUrl)
                .buildUpon()
                .appendPath("log")
                .build().toString();

        url = new URL(logEndPoint);
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestMethod("POST");
        // The JSON body is built before connecting and written through a gzip stream, matching the
        // Content-Encoding header.
        String requestData = buildPayload(message, errorCode, throwable, counter);
        connection.connect();
        OutputStream outputStream = new GZIPOutputStream(connection.getOutputStream());
        try {
            outputStream.write(requestData.getBytes());
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Failed to write output stream");
        } finally {
            try {
                // Closing the gzip stream writes its trailer and ends the request body, which has
                // to happen before the response code is read.
                outputStream.close();
            } catch (Exception e) {
                Logger.warnWithException(e, "failed to close OutputStream");
            }
        }

        // Reading the response code makes the request complete; the code is only logged, and a
        // failure shows up as 0.
        int responseCode = this.fetchResponseCode(connection);
        Logger.debug("post remote log with response code " + responseCode);
    }

    private String buildPayload(@NonNull String message, int errorCode, @Nullable Throwable throwable, int counter) {
        String deviceId = this.globals.getDeviceId();
        String appId = this.globals.getAppId();
        String instanceUUID = Constants.sessionUuid;
        String host = this.pointerHost;
        String clientVersion = this.clientVersion;
        String deviceType = Constants.deviceType;
        int sdkInt = Build.VERSION.SDK_INT;
        String packageName = this.packageName;
        int vCode = this.versionCode;
        String vName = this.versionName;
        String hostUrl = "";
        // Only an HttpException carries a target URL; any other throwable leaves hostUrl empty.
        if (throwable instanceof HttpException)
            hostUrl = ((HttpException) throwable).getUrl();
        // Log.getStackTraceString returns an empty string for a null throwable, so reports without
        // one still build.
        String stacktrace = Log.getStackTraceString(throwable);
        LogPayload log = new LogPayload(deviceId, appId, instanceUUID, host, clientVersion, deviceType, sdkInt, packageName, vCode, vName, counter, errorCode, message, hostUrl, stacktrace);
        return JsonUtils.toJsonString(log);
    }

    private int fetchResponseCode(HttpURLConnection conn) {
        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to get response code");
        }
        return responseCode;
    }

    private boolean isRemoteLogEnabled() {
        return remoteLogEnabled && enabledByConfig;
    }

    public void sendLog(@NonNull final ErrorReport errorReport) {
        try {
            if (isRemoteLogEnabled()) {
                if (executor != null){
                    final int counter;
                    // getAndIncrement hands out 0, 1, 2 and so on. With maxRemoteLogs 2, the first
                    // two reports get counters 0 and 1 and are queued, and a third reads 2 and is
                    // dropped. The count is not lowered after a send, so the cap covers the
                    // logger's lifetime.
                    if ((counter = pendingCount.getAndIncrement()) < maxRemoteLogs){
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Logger.debug("sending remote log with message: " + errorReport.getMessage() + ", code: " + errorReport.getCode());
                                    RemoteLogger.this.postLog(errorReport.getMessage(), errorReport.getCode(), errorReport.getThrowable(), counter);
                                } catch (Exception e) {
                                    Logger.errorWithMessage(e, "failed to post remote log");
                                }
                            }
                        });
                    }
                    else {
                        // Undoes the increment for a dropped report, so the count rests at the cap
                        // instead of climbing.
                        pendingCount.decrementAndGet();
                        Logger.warn("log with message [" + errorReport.getMessage() + "] wasn't sent ");
                    }
                }
            }

        } catch (RejectedExecutionException e){
            Logger.errorWithMessage(e, "remote log execution rejected");
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to send remote log");
        }
    }

    /**
     * Combined with the sampling flag in isRemoteLogEnabled; switching it off stops new reports
     * but not ones already queued.
     */
    public void setEnabledByConfig(boolean enabledByConfig) {
        this.enabledByConfig = enabledByConfig;
    }

    /**
     * Raising it after the cap was reached lets further reports through, since the count stopped
     * at the old cap.
     */
    public void setMaxRemoteLogs(int maxRemoteLogs) {
        this.maxRemoteLogs = maxRemoteLogs;
    }
}
