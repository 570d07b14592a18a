/*
 * Builds, caches and delivers device metadata in two ways. getData encodes the payload for a
 * caller's callback, and sendMetadataIfNeeded uploads it through ServiceClient when the client
 * config and the stored timestamp allow. createMetadataPayload times the build, adds TLS
 * parameters and stores the result in cachedMetadata, which getData reuses. A static isSending
 * flag, shared by all instances, stops a second upload from being scheduled while one is pending.
 * A completed upload saves the response envelope in TokenProvider and writes the timestamp that
 * shouldSendMetadata reads.
 */
package com.teltatec.signalssdk.collector;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.state.AppState;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.json.JsonUtils;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.model.InteractionResponse;
import com.teltatec.signalssdk.model.metadata.MetadataPayload;
import com.teltatec.signalssdk.model.metadata.PayloadRequest;
import com.teltatec.signalssdk.network.HttpClient;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.sdk.GetDataCallback;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.token.TokenProvider;
import com.teltatec.signalssdk.util.DisplayInfo;
import com.teltatec.signalssdk.util.GzipCompressor;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;
import com.teltatec.signalssdk.util.XorCipher;

import java.util.concurrent.TimeUnit;

/**
 * MetadataSender class.
 * Sends metadata payload.
 */
public class MetadataSender {

    @NonNull
    private final Globals globals;
    @NonNull
    private final AppState appState;
    @NonNull
    private final PointerManager pointerManager;
    @NonNull
    private final MetricsCollector metricsManager;
    @NonNull
    private final ServiceClient networkManager;
    @NonNull
    private final RemoteLogger remoteLogger;
    @NonNull
    private final TokenProvider tokensManager;

    /**
     * Set by createMetadataPayload; getData builds a payload only while this is null, so later
     * getData calls reuse the stored payload, including its token, until an upload rebuilds it.
     */
    @Nullable
    private  MetadataPayload cachedMetadata = null;

    /**
     * Static, so one flag covers every instance; it is set before an upload is scheduled and
     * cleared when the task finishes or scheduling fails.
     */
    private static boolean isSending = false;

    /**
     * MetadataSender Constructor
     * @param globals          SDK globals.
     * @param appState         SDK AppState.
     * @param pointerManager   SDK PointerManager.
     * @param metricsManager   SDK MetricsCollector.
     * @param networkManager   SDK ServiceClient.
     * @param remoteLogger     SDK Logger.
     */
    public MetadataSender(@NonNull final Globals globals, @NonNull final AppState appState,
                          @NonNull final PointerManager pointerManager,
                          @NonNull final MetricsCollector metricsManager,
                          @NonNull final ServiceClient networkManager,
                          @NonNull final RemoteLogger remoteLogger,
                          @NonNull final TokenProvider tokensManager) {
        this.globals = globals;
        this.appState = appState;
        this.pointerManager = pointerManager;
        this.metricsManager = metricsManager;
        this.networkManager = networkManager;
        this.remoteLogger = remoteLogger;
        this.tokensManager = tokensManager;
    }

    /**
     * Delivers the result on the main thread: null data means failure, with "unknown" as the error
     * text when none is given; if posting itself throws, the error is only logged and the callback
     * never runs.
     */
    private void notifyCallback(@NonNull final GetDataCallback callback, @Nullable final String data, @Nullable final String error) {
        try {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (data == null) {
                        callback.onFailure("Failed to get data. error: " + (error == null ? "unknown" : error));
                    } else {
                        callback.onSuccess(data);
                    }
                }
            }, TaskExecutor.TaskType.MAIN_THREAD);
        } catch (Exception e) {
            Logger.error("failed to post metadata results", e);
        }
    }

    /**
     * Work runs as an INIT task; any exception inside it reaches the callback as a failure with
     * the exception message, while the declared exception can only come from scheduling.
     */
    public void getData(@NonNull final GetDataCallback callback, final long epochTs) throws Exception {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cachedMetadata == null) {
                        createMetadataPayload();  // update cached metadata
                    }
                    // add timestamp, epoch time since 1970
                    final byte[] payloadBytes = JsonUtils.toJsonString(new PayloadRequest(cachedMetadata, epochTs, globals.getVersionName(), globals.getContext().getPackageName())).getBytes();
                    // Encoding order is JSON, then gzip, then XOR with the payload key, then Base64
                    // without line breaks. A receiver must undo these steps in reverse order.
                    final byte[] obfuscatedBytes = XorCipher.xorEncrypt(new GzipCompressor().compress(payloadBytes), EncryptionKeys.ENCRYPTION_KEY);
                    // A null result from XorCipher ends the call with a fixed failure message
                    // instead of encoding.
                    if (obfuscatedBytes == null) {
                        notifyCallback(callback, null, "failed to obfuscate data");
                        return;
                    }
                    // NO_WRAP keeps the Base64 output on a single line.
                    final String encodedToBase64 = Base64.encodeToString(obfuscatedBytes, Base64.NO_WRAP);
                    notifyCallback(callback, encodedToBase64, null);
                } catch (Exception e) {
                    Logger.errorWithMessage(e, "Failed to get metadata");
                    notifyCallback(callback, null, e.getMessage());
                }
            }
        }, TaskExecutor.TaskType.INIT);
    }

    /**
     * Metadata is resent only when sendMetadata is enabled. It is then sent if it was never sent
     * (timestamp 0) or if more than metadataCacheTtlMinutes have passed. For example, 60 minutes is
     * 3600000 ms.
     */
    public boolean shouldSendMetadata() {
        // Stays false whenever sending metadata is disabled in the client config, whatever the
        // stored timestamp.
        boolean send = false;
        if (pointerManager.getClientConfig().isSendMetadataEnabled()) {
            final PreferenceStore preferenceStore = new PreferenceStore(globals);
            long lastTs = preferenceStore.getMetadataTimestamp();
            final long metadataCacheTtlMinutes = pointerManager.getClientConfig().getMetadataCacheTtlMinutes();
            // The comparison is strict: with a TTL of 60 minutes, an elapsed time of exactly
            // 3600000 ms does not send, but 3600001 ms does.
            send = (lastTs == 0 || (System.currentTimeMillis() - lastTs > TimeUnit.MINUTES.toMillis(metadataCacheTtlMinutes)));
        }
        return send;
    }

    public void sendMetadataIfNeeded() {
        try {
            // isSending blocks a second upload while an earlier one is still pending.
            if (shouldSendMetadata() && !isSending) {
                isSending = true;
                // The payload is built on the calling thread; only the network call moves to the
                // METADATA task.
                sendMetadata(createMetadataPayload());
            }
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to send metadata request");
            // The same error code 6003 is reported for failures here, inside the task, and while
            // scheduling.
            remoteLogger.sendLog(new ErrorReport(e, "metadata failed", 6003));
            // Clearing the flag lets a later call try again after a failed build.
            isSending = false;
        }
    }

    private void sendMetadata(@NonNull final MetadataPayload payload) {
        try {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final InteractionResponse response = networkManager.sendMetadata(payload);
                        if (response != null) {
                            // The envelope is stored only when the service returns a response.
                            tokensManager.setEnvelope(response.getEnvelope());
                        }
                        final PreferenceStore preferenceStore = new PreferenceStore(globals);
                        // The timestamp is written whenever the call returns without throwing,
                        // even with a null response, so the next send waits a full TTL.
                        preferenceStore.setMetadataTimestamp(System.currentTimeMillis());
                    } catch (Exception e) {
                        Logger.errorWithMessage(e, "Failed to send metadata request");
                        remoteLogger.sendLog(new ErrorReport(e, "metadata failed", 6003));
                    } finally {
                        // The flag is cleared after success and failure alike, so one failed
                        // upload does not block later ones.
                        isSending = false;
                    }
                }
            }, TaskExecutor.TaskType.METADATA);
        } catch (Exception e) {
            Logger.errorWithMessage(e, "failed to send metadata request");
            remoteLogger.sendLog(new ErrorReport(e, "metadata failed", 6003));
            // The task never ran here, so its finally block cannot clear the flag and it is
            // cleared directly.
            isSending = false;
        }
    }

    private MetadataPayload createMetadataPayload() {
        // The peak timer covers building the payload but not the TLS step that follows.
        metricsManager.getPeakTimer().start();
        // A new builder on each call means the payload's start times reflect this call, not when
        // the sender was created.
        final MetadataBuilder metadataBuilder = new MetadataBuilder(globals, appState, new DisplayInfo(globals.getContext()).getDisplayMetrics(), pointerManager);
        final MetadataPayload payload = metadataBuilder.buildPayload(tokensManager.getToken());
        metricsManager.getPeakTimer().stop();
        // The payload goes through HttpClient.addTlsParams before it is cached, so getData and
        // uploads see the same object.
        HttpClient.addTlsParams(payload);
        cachedMetadata = payload;
        return payload;
    }
}
