/*
 * Runs one session-start call on the SDK's task executor: start queues the task only when the SDK
 * is enabled, and run sends the user, app, device and token identifiers to the server. A
 * successful response passes its checksum and mode to PointerManager.updateFromChecksum, which may
 * refetch the configuration or switch mode, and hands its envelope to the TokenProvider. Failures
 * are reported to the remote logger rather than thrown.
 */
package com.teltatec.signalssdk.collector;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.model.InitSessionPayload;
import com.teltatec.signalssdk.model.InteractionResponse;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.token.TokenProvider;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;

public class SessionInitTask implements Runnable {

    private @NonNull final PointerManager pointerManager;
    private @NonNull final ServiceClient networkManager;
    private @NonNull final RemoteLogger remoteLogger;
    private @NonNull final TokenProvider tokensManager;
    private @NonNull final Globals globals;
    private @NonNull final String currentUserId;

    public static void start(@NonNull String currentUserId, @NonNull SdkState sdkState, @NonNull PointerManager pointerManager,
                             @NonNull ServiceClient networkManager, @NonNull RemoteLogger remoteLogger, @NonNull TokenProvider tokensProvider,
                             @NonNull Globals globals) throws Exception {

        // When the SDK is disabled nothing is queued and no error is reported; an enabled SDK runs
        // the task on the GESTURES queue.
        if (sdkState.isSdkEnabled()) {
            SessionInitTask task = new SessionInitTask(
                    pointerManager,
                    networkManager,
                    remoteLogger,
                    tokensProvider,
                    currentUserId,
                    globals);
            TaskExecutor.execute(task, TaskExecutor.TaskType.GESTURES);
        }
    }

    private SessionInitTask(
            @NonNull PointerManager pointerManager,
            @NonNull ServiceClient networkManager,
            @NonNull RemoteLogger remoteLogger,
            @NonNull TokenProvider tokensProvider,
            @NonNull String currentUserId,
            @NonNull Globals globals) {
        this.pointerManager = pointerManager;
        this.networkManager = networkManager;
        this.remoteLogger = remoteLogger;
        this.tokensManager = tokensProvider;
        this.currentUserId = currentUserId;
        this.globals = globals;
    }

    @Override
    public void run() {

        // The user id falls back to the device id when it is empty, so the device id can then fill
        // both positions of the payload.
        try {
            // session-init request params
            InitSessionPayload params = new InitSessionPayload(
                    !TextUtils.isEmpty(currentUserId) ? currentUserId : globals.getDeviceId(),
                    globals.getAppId(),
                    Constants.deviceType,
                    globals.getDeviceId(),
                    this.tokensManager.getToken());

            // notify server we started new session
            InteractionResponse response = networkManager.initSession(params);

            // actions to take in case of success response
            if (response != null) {
                // updateFromChecksum only schedules its work, so the envelope is stored without
                // waiting for any refetch.
                pointerManager.updateFromChecksum(response.getChecksum(), response.getSdkMode(), networkManager, tokensManager.getToken());
                tokensManager.setEnvelope(response.getEnvelope());
            } else {
                // A null response skips both the configuration check and the envelope update.
                remoteLogger.sendLog(new ErrorReport("failed to parse initSession response", 3001));
            }

        } catch (Exception e) {
            Logger.logException(e);
            // Network or payload errors end here with code 3000, kept apart from 3001 for a null
            // response.
            remoteLogger.sendLog(new ErrorReport(e, "failed to start new session", 3000));
        }
    }
}
