/*
 * Obtains the SDK's remote configuration and keeps the active copy. A StarterResponse holds a
 * token, a checksum and a map of per-mode ClientConfigurations, and it comes from the network
 * (fetchPointer), from the preference cache (loadCachedPointer) or from a locally built disabled
 * default (refreshPointer). Each path goes through applyPointerConfig, which validates the
 * response, builds the ClientConfigReader for the requested mode, stores the token, checksum and
 * mode map, and pushes settings into SdkState, RemoteLogger, MetricsCollector, TaskExecutor and
 * the cache TTL. updateFromChecksum compares a server-reported checksum and mode with the held
 * ones and refetches or switches mode on a background task.
 */
package com.teltatec.signalssdk.collector;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.json.JsonUtils;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.model.config.ClientConfiguration;
import com.teltatec.signalssdk.model.config.EventCatalog;
import com.teltatec.signalssdk.model.config.PointerPayload;
import com.teltatec.signalssdk.model.config.RemoteLogsConfiguration;
import com.teltatec.signalssdk.model.config.StarterResponse;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.sdk.EventDispatcher;
import com.teltatec.signalssdk.sdk.POSilentInitParams;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PointerManager {

    private final @NonNull RemoteLogger remoteLogger;
    private final @NonNull MetricsCollector metricsManager;
    private final @NonNull SdkState sdkState;
    private final @NonNull Globals globals;

    /**
     * Empty until a response passes validation; the result of applyPointerConfig depends on both
     * token and checksum being non-empty.
     */
    private @NonNull String token = "";
    private @NonNull String checksum = "";
    /**
     * Replaced by a new reader on every successful mode switch rather than mutated, so references
     * obtained earlier from getClientConfig keep the old values.
     */
    private @NonNull ClientConfigReader clientConfig = new ClientConfigReader();
    /**
     * Maps mode keys to configurations from the last applied response; key "0" holds the base
     * configuration that every other mode is merged onto.
     */
    private @NonNull Map<String, ClientConfiguration> modeConfigurations = new HashMap<>();
    private String deviceIdHash;
    /**
     * Persisted through PreferenceStore on each successful switch, so loadCachedPointer can
     * restore it.
     */
    private @NonNull String currentMode = "0";


    public PointerManager(@NonNull RemoteLogger remoteLogger, @NonNull MetricsCollector metricsManager,
                          @NonNull SdkState sdkState, @NonNull Globals globals) {
        this.remoteLogger = remoteLogger;
        this.metricsManager = metricsManager;
        this.sdkState = sdkState;
        this.globals = globals;
    }

    @NonNull
    private PointerPayload createPointerRequest(@NonNull String stToken) throws NoSuchAlgorithmException {
        // The held token goes into the request, so the first fetch sends an empty token and a
        // fetch after refreshPointer sends "no_token".
        return new PointerPayload(
                globals.getDeviceId(),
                computeDeviceIdHash(globals.getDeviceId()),
                globals.getVersionName(),
                Constants.deviceType,
                Build.VERSION.SDK_INT,
                globals.getAppVersionCode(),
                globals.getAppVersionName(),
                token,
                stToken);
    }

    private String computeDeviceIdHash(@NonNull String deviceId) throws NoSuchAlgorithmException {
        // Hashes only on the first call; afterwards the stored hash is returned whatever deviceId
        // is passed.
        if (TextUtils.isEmpty(deviceIdHash)) {
            deviceIdHash = Utils.hashWithSalt(deviceId, EncryptionKeys.salt);
        }
        return deviceIdHash;
    }

    /**
     * Builds the default ClientConfiguration, using the init params' device attribute blacklist when present
     * @return ClientConfiguration to be used
     */
    private ClientConfiguration buildDefaultClientConfig() {
        // Sets the SDK disabled, metadata off and a remote-logs section built from (0, 0, false);
        // every other field is left to the ClientConfigReader defaults.
        ClientConfiguration.Builder builder = ClientConfiguration.builder()
                .setEnabled(false)
                .setSendMetadata(false)
                .setRemoteLogs(new RemoteLogsConfiguration(0, 0, false));
        // Silent init params supply the only other field, the metadata blacklist.
        POSilentInitParams initParams = globals.getSilentInitParams();
        if (initParams != null) {
            builder.setMetadataBlacklist(initParams.getDeviceAttributesBlackList());
        }
        return builder.build();
    }

    private void applyMode(@NonNull String mode) {
        switchMode(mode, modeConfigurations);
    }

    /**
     * Uses the map passed in rather than modeConfigurations, so a new response can be tried before
     * it is stored. Example: with keys "0" and "2", mode "2" yields "0" merged with "2", while
     * mode "7" is absent and falls back to plain "0". Returns false without touching the held
     * reader or mode when "0" is missing.
     */
    private boolean switchMode(@NonNull String mode, @NonNull Map<String, ClientConfiguration>  sdkModesConfigurations) {
        try {
            ClientConfiguration defaultModeConfig = sdkModesConfigurations.get("0");
            if (defaultModeConfig == null) {
                return false;
            }

            ClientConfigReader newClientConfig = new ClientConfigReader();
            newClientConfig.setConfig(defaultModeConfig);
            if (!sdkModesConfigurations.containsKey(mode)) {
                mode = "0";
            }
            if (!mode.equals("0")) {
                ClientConfiguration destModeConfig = sdkModesConfigurations.get(mode);
                if (destModeConfig != null) {
                    newClientConfig.mergeConfig(destModeConfig);
                }
                else  {
                    // A key that is present but maps to null is treated like an absent mode.
                    Logger.error("Failed to parse ClientConfiguration of mode " + mode);
                    mode = "0";
                }
            }

            // The reader, the mode and the persisted mode change only after the merge, so an
            // exception earlier leaves the previous state in place.
            clientConfig = newClientConfig;
            currentMode = mode;
            PreferenceStore preferenceStore = new PreferenceStore(globals);
            preferenceStore.setSdkMode(currentMode);
            return true;
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to update mode and config");
        }
        return false;
    }
    /**
     * Validate Pointer
     * [strict validations - fail operation in case token or checksum are invalid]
     * @param starterResponse retrieved from server
     * @return ErrorReport object in case validation failed, null in case validation succeed
     */
    @VisibleForTesting
    static ErrorReport validatePointerConfig(@NonNull StarterResponse starterResponse) {
        // Checks run in the order map, checksum, token, and the first failure is returned; all
        // three use code 4000. Checksum and token pass through Utils.trimOrNull before the
        // emptiness test.
        if (starterResponse.getClientConfiguration() == null ||
                !starterResponse.getClientConfiguration().containsKey("0")) {
            return new ErrorReport("Pointer got invalid clientConfiguration. missing default configuration.", 4000);
        }
        if (TextUtils.isEmpty(Utils.trimOrNull(starterResponse.getChecksum()))) {
            return new ErrorReport("Pointer got invalid checksum.", 4000);
        }
        if (TextUtils.isEmpty(Utils.trimOrNull(starterResponse.getToken()))) {
            return new ErrorReport("Pointer got invalid token.", 4000);
        }
        return null;
    }

    /**
     * Handle Pointer [starter] response
     * assign global components according to the response
     * @param starterResponse retrieved from server
     * @return false if the response is invalid; otherwise whether a token and checksum are held
     * (only a token when the sdk is disabled remotely)
     */
    private synchronized boolean applyPointerConfig(@NonNull StarterResponse starterResponse, @NonNull String mode) {

        boolean hasValidPointer = false;
        ErrorReport error = null;
        try {
            // validate pointer response
            error = validatePointerConfig(starterResponse);
            if (error != null)  {
                // A return inside try keeps its value even though finally then recomputes
                // hasValidPointer; that recomputation decides the result only on the exception
                // path, where control reaches the final return.
                return false;
            }

            // switchMode has already installed the new reader and mode by this point, before the
            // token and checksum are stored below.
            if (!switchMode(mode, starterResponse.getClientConfiguration())) {
                error = new ErrorReport("Pointer got invalid clientConfiguration", 4000);
                return false;
            }

            // pointer is valid
            hasValidPointer = true;

            // store pointer configuration
            token = starterResponse.getToken();
            checksum = starterResponse.getChecksum();
            modeConfigurations = starterResponse.getClientConfiguration();
            // SdkState follows the enabled flag of the merged mode configuration.
            sdkState.setSdkEnabled(clientConfig.isSdkEnabled());

            // check if sdk was disabled by configuration
            if (!sdkState.isSdkEnabled() && globals.getSilentInitParams() == null) {
                // With silent init params the SDK goes on initializing even when disabled. Without
                // them this returns early and skips the logger, metrics, queue and TTL setup; the
                // token was validated as non-empty, so the result is true.
                Logger.log(Log.WARN, "SDK disable remotely");
                return !TextUtils.isEmpty(token);
            }

            // enable sdk
            sdkState.setSdkInitialized(true);

            // set remote logging
            remoteLogger.setEnabledByConfig(clientConfig.isRemoteLogsEnabled());
            remoteLogger.setMaxRemoteLogs(clientConfig.getMaxRemoteLogs());

            // set metrics manager configuration
            metricsManager.setFrequency(clientConfig.getMetricsFrequency());

            // set gesture queue limit under task executor
            TaskExecutor.setGesturesQueueMax(clientConfig.getInteractionsQueueSize());

            // set timer to expire pointer-data after X time
            PreferenceStore preferenceStore = new PreferenceStore(globals);
            // Minutes become milliseconds: the default of 10080 minutes becomes 604,800,000 ms.
            preferenceStore.setPointerParamsTtl(TimeUnit.MINUTES.toMillis(clientConfig.getPointerCacheTtlMinutes()));

        } catch (Exception e) {
            // Any exception in the steps above, including one from setting up a collaborator, is
            // reported with code 4002.
            error = new ErrorReport(e, "pointer config deserialization failed", 4002);
        } finally {
            if (error != null) {
                Logger.log(Log.ERROR, error.getMessage());
                remoteLogger.sendLog(error);
                // Error reports reach EventDispatcher only while the SDK is not yet initialized;
                // after that they go to the remote logger alone.
                if (!sdkState.isSdkInitialized()) {
                    EventDispatcher.getInstance().postErrorReport(error);
                }
                // On failure, the result falls back to whether a token and checksum from an
                // earlier pointer are still held.
                hasValidPointer = !TextUtils.isEmpty(token) && !TextUtils.isEmpty(checksum);
            }
        }

        // return true only if both token and checksum exist
        return hasValidPointer || (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(checksum));
    }

    // apply a default pointer built from the default client configuration
    public void refreshPointer() {
        HashMap<String, ClientConfiguration> configurationMap = new HashMap<>();
        // A one-entry map is enough, because switchMode needs only the "0" key.
        configurationMap.put("0", buildDefaultClientConfig());

        // The literal checksum and token are non-empty, so they pass validatePointerConfig, and
        // version 3 and the current app version code match what loadCachedPointer expects. Because
        // the default config is disabled, applyPointerConfig disables the SDK and, without silent
        // init params, returns early with true.
        StarterResponse defaultStarterResponse = new StarterResponse(
                "no_checksum",
                "no_token",
                configurationMap,
                3,
                globals.getAppVersionCode());

        // After this, any checksum the server reports differs from "no_checksum", so
        // updateFromChecksum will fetch.
        if (!applyPointerConfig(defaultStarterResponse, "0")) {
            Logger.debug("can't refresh pointer for risk");
        }
    }

    // load and apply cached pointer data
    public boolean loadCachedPointer() {

        boolean ret = false;
        try {
            PreferenceStore preferenceStore = new PreferenceStore(globals);

            // read cached pointer data with a default TTL of one week
            String cachedPointerRawData = preferenceStore.getPointerParams(TimeUnit.MINUTES.toMillis(10080L));
            StarterResponse starterResponse = JsonUtils.fromJson(cachedPointerRawData, StarterResponse.class);

            // verify starterResponse meta-data matches current SDK configuration
            if (starterResponse == null ||
                    (starterResponse.getSdkPointerVersion() != 3 ||
                            !Utils.equalsNullSafe(starterResponse.getAppVersionCode(), globals.getAppVersionCode()))) {
                // A cache written with another pointer version or another app version code is
                // discarded, and this method then returns false.
                Logger.debug("version changed - invalidate pointer cache");
                starterResponse = null;
            }

            // try to load cached starterResponse
            if (starterResponse != null) {
                // Uses the mode persisted by the last successful switch; switchMode falls back to
                // "0" if that mode is not in the cached map.
                ret = applyPointerConfig(starterResponse, preferenceStore.getSdkMode());
            }
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Something went wrong");
            ret = false;
        }
        return ret;
    }

    // fetch pointer from backend and cache it when applied
    public void fetchPointer(@NonNull ServiceClient networkManager, @NonNull String mode, @NonNull String stToken) {
        try {
            // Exceptions from building the request, from the network call or from caching are all
            // reported with code 4003.
            PointerPayload pointerRequest = createPointerRequest(stToken);
            StarterResponse starterResponse = networkManager.requestStarter(pointerRequest, mode);
            if (applyPointerConfig(starterResponse, mode)) {
                // apply pointer meta-data before saving response
                starterResponse.setSdkPointerVersion(3);
                starterResponse.setAppVersionCode(globals.getAppVersionCode());

                // save cached data
                PreferenceStore preferenceStore = new PreferenceStore(globals);
                String serializedPointerResponse = JsonUtils.toJsonString(starterResponse);
                // The response is cached only when applyPointerConfig returned true.
                preferenceStore.savePointerParams(serializedPointerResponse);
            }

        } catch (Exception e) {
            Logger.warnWithException(e, "failed to load pointer request");
            ErrorReport error = new ErrorReport(e, "Failed to get remote configuration", 4003);
            remoteLogger.sendLog(error);
            if (!sdkState.isSdkInitialized()) {
                EventDispatcher.getInstance().postErrorReport(error);
            }
        }
    }

    // check if an event is allowed by the current blacklist
    public boolean isAllowed(@NonNull EventCatalog.EventType type, @NonNull String page) {

        boolean allowed = true;

        // A paused state blocks every event type on every page.
        if (sdkState.isBehavioralPaused()) {
            allowed = false;
        } else {
            String regex = null;
            // Falls back to SharedRegistry.defaultBehavioralBlacklist when the configuration has no
            // blacklist. Event types without a case here leave regex as null.
            EventCatalog blacklist = clientConfig.getBehavioralBlacklist();
            switch (type) {
                case GESTURES:
                    regex = blacklist.getGestures();
                    break;
                case EVENT_KEYBOARD:
                    regex = blacklist.getEventKeyboard();
                    break;
                case TOUCH_KEYBOARD:
                    regex = blacklist.getTouchKeyboard();
                    break;
            }

            // A page matching the regex for its event type is blocked.
            if (Utils.matchesRegex(page, regex)) {
                allowed = false;
                Logger.debug(String.format("%s is blackListed for %s", page, type));
            }
        }

        return allowed;
    }

    // if the checksum changed, fetch the pointer again;
    // otherwise, if the mode changed, apply the stored configuration of that mode
    void updateFromChecksum(@Nullable String checksum, @Nullable String mode, @NonNull ServiceClient networkManager, @NonNull String stToken) {
        try {
            // A null or empty mode means the current mode, so then only the checksum can trigger
            // work.
            if (TextUtils.isEmpty(mode)) {
                mode = currentMode;
            }
            final String modeFinal = mode;
            boolean modeChanged = !mode.equals(currentMode);

            // Example with held checksum "a" and mode "0": ("a", "0") returns here; ("b", "0") or
            // ("b", "2") fetches with the given mode; ("a", "2") switches to "2" if that mode is
            // stored. A null checksum never equals the held string, so it schedules a task, which
            // does nothing unless the mode changed.
            if (this.checksum.equals(checksum) && !modeChanged) {
                return;
            }

            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both comparisons are repeated on the executor thread because the held
                        // checksum and mode may have changed since the check above.
                        boolean checksumChanged = !PointerManager.this.checksum.equals(checksum);
                        boolean modeChanged = !PointerManager.this.currentMode.equals(modeFinal);

                        // A checksum change takes priority and refetches with the new mode; a mode
                        // change alone reuses the stored configurations and is ignored for modes
                        // not among them.
                        if (!TextUtils.isEmpty(checksum) && checksumChanged) {
                            Logger.debug("checksum changed from: " + PointerManager.this.checksum + " to: " + checksum);
                            PointerManager.this.fetchPointer(networkManager, modeFinal, stToken);
                        } else if (modeChanged && PointerManager.this.modeConfigurations.containsKey(modeFinal)) {
                            Logger.debug("mode changed from: " + PointerManager.this.currentMode + " to: " + modeFinal);
                            PointerManager.this.applyMode(modeFinal);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                        remoteLogger.sendLog(new ErrorReport(e,
                                "Updating new config failed. checksum: " + checksum + ", mode: " + modeFinal,
                                4004));
                    }
                }
            }, TaskExecutor.TaskType.CHECKSUM);
        } catch (Exception e) {
            Logger.logException(e);
            remoteLogger.sendLog(new ErrorReport(e, "Failed to update checksum or mode",  4004));
        }
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public String getChecksum() {
        return checksum;
    }

    @NonNull
    public ClientConfigReader getClientConfig() {
        // Mode switches replace this reader, so callers that keep it will not see later changes.
        return clientConfig;
    }

    @NonNull
    public String getMode() {
        return currentMode;
    }
}
