/*
 * Runs SDK start-up off the calling thread: execute hands this Runnable to TaskExecutor under the
 * INIT task type, and the work happens in run. It coordinates the pointer manager, metrics, event
 * dispatcher and metadata sender through objects passed to the constructor. Any exception in run
 * is caught there; it is reported remotely with code 4001, and it is also posted to the dispatcher
 * only while the SDK is still uninitialized.
 */
package com.teltatec.signalssdk.collector;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.sdk.EventDispatcher;
import com.teltatec.signalssdk.token.TokenProvider;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;

/**
 * Startup task: in silent mode applies a default pointer; otherwise loads the cached pointer or
 * fetches a new one, then marks the SDK initialized.
 */
public class InitTask implements Runnable {

    @NonNull
    private final Globals globals;
    @NonNull
    private final SdkState sdkState;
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
    @NonNull
    private final MetadataSender metadataManager;

    public InitTask(@NonNull Globals globals,
                    @NonNull SdkState sdkState,
                    @NonNull PointerManager pointerManager,
                    @NonNull MetricsCollector metricsManager,
                    @NonNull ServiceClient networkManager,
                    @NonNull RemoteLogger remoteLogger,
                    @NonNull TokenProvider tokensManager,
                    @NonNull MetadataSender metadataManager) {
        this.globals = globals;
        this.sdkState = sdkState;
        this.pointerManager = pointerManager;
        this.metricsManager = metricsManager;
        this.networkManager = networkManager;
        this.remoteLogger = remoteLogger;
        this.tokensManager = tokensManager;
        this.metadataManager = metadataManager;
    }

    /**
     * Only schedules the task; run executes later on the executor, so callers must not assume init
     * has finished when this returns.
     */
    public void execute() throws Exception {
        TaskExecutor.execute(this, TaskExecutor.TaskType.INIT);
    }

    @Override
    public void run() {
        try {
            // In silent mode only the local default pointer is applied and the init steps below are skipped.
            if (globals.getSilentInitParams() != null) {
                pointerManager.refreshPointer();
            } else {
                // Pointer loading is skipped once the SDK is initialized. A cached pointer is
                // preferred, and the network fetch happens only when no cached pointer loads.
                if (!sdkState.isSdkInitialized()) {
                    boolean cachedPointerLoaded = pointerManager.loadCachedPointer();
                    if (!cachedPointerLoaded)
                        pointerManager.fetchPointer(networkManager, "0", tokensManager.getToken());
                }
                // The state is read again rather than reused from the check above, so that if
                // loading or fetching left the SDK initialized, launch timing, the initialized
                // notice and metadata follow in this same run. This also runs when the SDK was
                // already initialized.
                if (sdkState.isSdkInitialized()) {
                    metricsManager.getLaunchTimer().markLaunch();
                    EventDispatcher.getInstance().markInitialized();
                    metadataManager.sendMetadataIfNeeded();
                }
            }
        } catch (Exception e) {
            // Whether the task fails before or after initialization, the error is sent to the
            // remote logger. The dispatcher hears about it only if initialization never completed.
            ErrorReport errorReport = new ErrorReport(e, "Failed to run SDK init task", 4001);
            remoteLogger.sendLog(errorReport);

            if (!sdkState.isSdkInitialized())
                EventDispatcher.getInstance().postErrorReport(errorReport);
        }
    }

    /**
     * Delegates to the metadata sender; this task keeps no state of its own about metadata.
     */
    public boolean shouldSendMetadata() {
        return metadataManager.shouldSendMetadata();
    }
}
