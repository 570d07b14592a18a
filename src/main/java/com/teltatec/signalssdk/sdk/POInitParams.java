package com.teltatec.signalssdk.sdk;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.collector.Utils;

/**
 * A class to collect all initialization parameters.
 */
@SuppressWarnings("unused")
public class POInitParams {

    /**
     * These three fields are required: InitValidator rejects the params if any of them is null or
     * empty after trimming.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String applicationId;

    @SuppressWarnings("FieldCanBeLocal")
    private String appSecret;

    @SuppressWarnings("FieldCanBeLocal")
    private String serverHost;

    private String sessionId;
    private String userId;
    private String externalLogsHost;
    private String cdnHost;
    private boolean debugMode = false;
    private boolean consoleLogEnabled = false;
    /**
     * External logs and direct API default to on; debug, console logs and session init default to
     * off.
     */
    private boolean externalLogsEnabled = true;
    private boolean initSession = false;
    private boolean directAPIEnabled = true;

    public POInitParams(@NonNull String applicationId,
                        @NonNull String appSecret,
                        @NonNull String serverHost) {

        // The setters run here so the required values are trimmed the same way as later updates.
        this.setApplicationId(applicationId)
                .setAppSecret(appSecret)
                .setServerHost(serverHost);
    }

    /**
     * Set application ID.
     *
     * @param applicationId String object.
     * @return {@link POInitParams} object.
     * @hide
     */
    POInitParams setApplicationId(String applicationId) {
        // Each string setter stores the trimmed value through trimOrNull, so surrounding
        // whitespace is never kept.
        this.applicationId = Utils.trimOrNull(applicationId);
        return this;
    }

    /**
     * Set app secret.
     *
     * @param appSecret String object.
     * @return {@link POInitParams} object.
     * @hide
     */
    POInitParams setAppSecret(String appSecret) {
        this.appSecret = Utils.trimOrNull(appSecret);
        return this;
    }

    /**
     * Set server host.
     *
     * @param serverHost String object.
     * @return {@link POInitParams} object.
     * @hide
     */
    POInitParams setServerHost(String serverHost) {
        this.serverHost = Utils.trimOrNull(serverHost);
        return this;
    }

    /**
     * Set session ID.
     *
     * @param sessionId String object.
     * @return {@link POInitParams} object.
     */
    public POInitParams setSessionId(String sessionId) {
        this.sessionId = Utils.trimOrNull(sessionId);
        return this;
    }

    /**
     * Set user ID.
     *
     * @param userId String object.
     * @return {@link POInitParams} object.
     */
    public POInitParams setUserId(String userId) {
        this.userId = Utils.trimOrNull(userId);
        return this;
    }

    /**
     * Set external logs host.
     *
     * @param externalLogsHost String object.
     * @return {@link POInitParams} object.
     */
    public POInitParams setExternalLogsHost(String externalLogsHost) {
        this.externalLogsHost = Utils.trimOrNull(externalLogsHost);
        return this;
    }

    /**
     * Set CDN host.
     *
     * @param cdnHost String object.
     * @return {@link POInitParams} object.
     */
    @SuppressWarnings("SameParameterValue")
    public POInitParams setCdnHost(String cdnHost) {
        this.cdnHost = Utils.trimOrNull(cdnHost);
        return this;
    }

    /**
     * Get application ID.
     *
     * @return String object.
     * @hide
     */
    String getApplicationId() {
        return applicationId;
    }

    /**
     * Get app secret.
     *
     * @return String object.
     * @hide
     */
    String getAppSecret() {
        return appSecret;
    }

    /**
     * Get server host.
     *
     * @return String object.
     * @hide
     */
    String getServerHost() {
        return serverHost;
    }

    /**
     * Get session ID.
     *
     * @return String object.
     * @hide
     */
    String getSessionId() {
        return sessionId;
    }

    /**
     * Get user ID.
     *
     * @return String object.
     * @hide
     */
    String getUserId() {
        return userId;
    }

    /**
     * Get external logs host.
     *
     * @return String object.
     * @hide
     */
    String getExternalLogsHost() {
        return externalLogsHost;
    }

    /**
     * Get CDN host.
     *
     * @return String object.
     * @hide
     */
    String getCdnHost() {
        return cdnHost;
    }

    /**
     * Set debug mode.
     *
     * @param debugMode boolean parameter.
     * @return {@link POInitParams} object.
     */
    @SuppressWarnings("WeakerAccess")
    public POInitParams setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    /**
     * Return boolean value of debug mode.
     * @return boolean debug mode object.
     * @hide
     */
    boolean isDebugMode() {
        return debugMode;
    }

    /**
     *  Set console log enabled.
     * @param consoleLogEnabled mode
     * @return {@link POInitParams} object.
     */
    @SuppressWarnings("unused")
    public POInitParams setConsoleLogEnabled(boolean consoleLogEnabled) {
        this.consoleLogEnabled = consoleLogEnabled;
        return this;
    }

    /**
     * Return boolean value for console log enabled.
     * @return true if console logs enabled.
     * @hide
     */
    boolean isConsoleLogEnabled() {
        return consoleLogEnabled;
    }

    /**
     * Set external log enabled.
     * @param externalLogsEnabled flag value.
     * @return {@link POInitParams} object.
     */
    public POInitParams setExternalLogsEnabled(boolean externalLogsEnabled) {
        this.externalLogsEnabled = externalLogsEnabled;
        return this;
    }

    /**
     * Return boolean value for external log mode.
     * @return true if external logs enabled.
     * @hide
     */
    boolean isExternalLogsEnabled() {
        return externalLogsEnabled;
    }

    /**
     *  Set init session value.
     * @param initSession flag value.
     * @return {@link POInitParams} object.
     * @hide
     */
    @SuppressWarnings("SameParameterValue")
    public POInitParams setInitSession(boolean initSession){
        this.initSession = initSession;
        return this;
    }

    /**
     * Return boolean value for init session mode.
     * @return true if init session enabled.
     * @hide
     */
    boolean isInitSession() {
        return initSession;
    }

    /**
     * Passes empty strings for secret and host, so params built this way always fail
     * InitValidator.validate.
     */
    @SuppressWarnings("SameParameterValue")
    @Deprecated
    POInitParams(@NonNull String applicationId) {
        this(applicationId, "", "");
    }

    /**
     * Set Direct API enabled.
     * @param directAPIEnabled flag value
     * @return {@link POInitParams} object.
     */
    public POInitParams setDirectAPIEnabled(boolean directAPIEnabled) {
        this.directAPIEnabled = directAPIEnabled;
        return this;
    }

    /**
     * Get Direct API enabled.
     * @return true if Direct API enabled.
     */
    boolean isDirectAPIEnabled() {
        return directAPIEnabled;
    }
}
