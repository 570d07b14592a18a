/*
 * Checks initialization arguments and returns the same POInitParams object it was given. validate
 * checks, in order, that the params are not null, that the context and its application context are
 * present, and then that the application id, app secret and server host are non-empty. It throws
 * IllegalArgumentException at the first failure. On success it writes the checked values back
 * through the setters, which pass them through Utils.trimOrNull again.
 */
package com.teltatec.signalssdk.sdk;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Validator is responsible for initialization arguments validation and compose the {@link POInitParams} object.
 */
class InitValidator {

    private final Context context;
    private final POInitParams initParams;

    private void validateContext(@Nullable Context context) throws IllegalArgumentException {
        // A context whose getApplicationContext returns null is rejected as well as a null
        // context.
        if (context == null || context.getApplicationContext() == null) {
            throw new IllegalArgumentException("context can't be null");
        }
    }

    private @NonNull String validateApplicationId() throws IllegalArgumentException {
        @Nullable String appId = initParams.getApplicationId();
        // TextUtils.isEmpty treats null and the empty string alike, so either one fails.
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("applicationId can't be empty or null");
        }
        return appId;
    }

    private String validateServerHost() throws IllegalArgumentException {
        @Nullable String serverHost = initParams.getServerHost();
        if (TextUtils.isEmpty(serverHost)) {
            throw new IllegalArgumentException("serverHost can't be empty or null");
        }
        return serverHost;
    }

    private String validateAppSecret() throws IllegalArgumentException {
        @Nullable String appSecret = initParams.getAppSecret();
        if (TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("appSecret can't be empty or null");
        }
        return appSecret;
    }

    public InitValidator(Context context, POInitParams initParams) {
        this.context = context;
        this.initParams = initParams;
    }

    POInitParams validate() throws IllegalArgumentException {
        if (this.initParams == null) {
            throw new IllegalArgumentException("STInitParams can't be null");
        }
        this.validateContext(this.context);
        // The call order sets which error is thrown when several values are missing: if both
        // secret and host are empty, the app secret message wins, since host is checked last.
        final String applicationId = validateApplicationId();
        final String appSecret = validateAppSecret();
        final String serverHost = validateServerHost();

        // Build the result
        initParams.setApplicationId(applicationId)
                .setAppSecret(appSecret)
                .setServerHost(serverHost);

        return initParams;
    }
}
