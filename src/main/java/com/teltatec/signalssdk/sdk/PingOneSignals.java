package com.teltatec.signalssdk.sdk;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.sdk.events.AccountEvents;
import com.teltatec.signalssdk.sdk.events.CartEvents;
import com.teltatec.signalssdk.sdk.events.CatalogEvents;
import com.teltatec.signalssdk.sdk.events.ChallengeEvents;
import com.teltatec.signalssdk.sdk.events.ChatEvents;
import com.teltatec.signalssdk.sdk.events.CheckoutEvents;
import com.teltatec.signalssdk.sdk.events.FeedEvents;
import com.teltatec.signalssdk.sdk.events.FeedbackEvents;
import com.teltatec.signalssdk.sdk.events.LoginEvents;
import com.teltatec.signalssdk.sdk.events.OrderEvents;
import com.teltatec.signalssdk.sdk.events.ProductEvents;
import com.teltatec.signalssdk.sdk.events.RegistrationEvents;

/**
 * PingOne Signals agent. Use for reporting user activity.
 */
@SuppressWarnings("unused")
public final class PingOneSignals {

    /**
     * One shared TagApi lets addTag calls be chained; it holds no state.
     */
    @NonNull
    private static final TagApi tagApi = new PingOneSignals.TagApi();

    /**
     * One shared, static instance per event group, created when this class loads.
     */
    @NonNull
    public static final ChallengeEvents CHALLENGE  = new ChallengeEvents();
    @NonNull
    public static final CheckoutEvents CHECKOUT   = new CheckoutEvents();
    @NonNull
    public static final LoginEvents LOGIN       = new LoginEvents();
    @NonNull
    public static final ProductEvents PRODUCT     = new ProductEvents();
    @NonNull
    public static final AccountEvents ACCOUNT     = new AccountEvents();
    @NonNull
    public static final RegistrationEvents REGISTRATION     = new RegistrationEvents();
    @NonNull
    public static final CartEvents CART        = new CartEvents();
    @NonNull
    public static final CatalogEvents CATALOG     = new CatalogEvents();
    @NonNull
    public static final ChatEvents CHAT        = new ChatEvents();
    @NonNull
    public static final FeedEvents FEED        = new FeedEvents();
    @NonNull
    public static final FeedbackEvents FEEDBACK    = new FeedbackEvents();
    @NonNull
    public static final OrderEvents ORDERS      = new OrderEvents();

    public static void init(@NonNull Context context, @NonNull POInitParams initParams) {
        // Passes null as the third argument; results reach the app only through the callback set
        // with setInitCallback.
        SignalsCore.initialize(context, initParams, null);
    }

    public static void initSilent(@NonNull Context context, @NonNull POSilentInitParams initParams) {
        SignalsCore.initializeSilently(context, initParams);
    }

    public static void login(@NonNull String userId) {
        SignalsCore.login(userId);
    }

    public static void login(@NonNull String userId, @NonNull String sessionId) {
        SignalsCore.login(userId, sessionId);
    }

    public static void logout() {
        // An empty string means logout without a new session ID.
        SignalsCore.logout("");
    }

    public static void logout(@NonNull String newSessionId) {
        SignalsCore.logout(newSessionId);
    }

    public static void pause() {
        SignalsCore.pause();
    }

    public static void resume() {
        SignalsCore.resume();
    }

    public static void pauseBehavioralData() {
        SignalsCore.pauseBehavioralData();
    }

    public static void resumeBehavioralData() {
        SignalsCore.resumeBehavioralData();
    }

    public static void setSessionId(@NonNull String sessionId) {
        SignalsCore.setSessionId(sessionId);
    }

    public static String getSessionId() {
        return SignalsCore.getSessionId();
    }

    @NonNull
    public static String getInstanceUUID() {
        return SignalsCore.getInstanceUUID();
    }

    /**
     * Returns the shared TagApi so more tags can be chained, for example addTag("a").addTag("b",
     * "1").flush().
     */
    public static PingOneSignals.TagApi addTag(@NonNull String tagName) {
        SignalsCore.addTag(tagName);
        return tagApi;
    }

    public static PingOneSignals.TagApi addTag(@NonNull String tagName, @NonNull String value) {
        SignalsCore.addTag(tagName, value);
        return tagApi;
    }

    /**
     * Register Dialog element.
     *
     * @param dialog Dialog object.
     */
    public static void registerDialog(@NonNull Dialog dialog) {
        SignalsCore.registerDialog(dialog);
    }

    /**
     * Set Initialization callback
     *
     * @param  initCallback Initialization callback.
     */
    public static void setInitCallback(@NonNull InitCallback initCallback) {
        // Set this before init so that errors and completion raised during initialization reach
        // it; it is replaced, not added to.
        EventDispatcher.getInstance().setInitCallback(initCallback);
    }

    /**
     * Remove Initialization callback
     */
    public static void removeInitListener() {
        EventDispatcher.getInstance().removeInitCallback();
    }

    /**
     * Set a listener to be notified when a token is ready.
     *
     * @param listener Listener object {@link TokenReadyListener}
     * <br>- Use {@code null} to remove the listener.
     */
    public static void setTokenReadyListener(@Nullable TokenReadyListener listener) {
        EventDispatcher.getInstance()
                .setTokenReadyListener(listener);
    }

    /**
     * Request the most recent token id. <br>
     * To receive the token asynchronously, use {@link #getData(GetDataCallback)} instead.
     *
     * @return token
     */
    @NonNull
    public static String getToken() {
        // Returns at once with the current data ID, unlike getData, which answers through its
        // callback.
        return SignalsCore.getDataId();
    }

    /**
     * Force the SDK to push all reported events/logs to the server immediately
     * instead of waiting for async performing/dispatcher
     */
    public static void flush() {
        SignalsCore.flush();
    }

    /**
     * Request a new dataID asynchronously.<br>
     * To make the SDK notify any listeners, use {@link #setTokenReadyListener(TokenReadyListener listener)} instead.
     *
     * @param callback - {@link GetDataCallback}
     */
    public static void getData(@NonNull GetDataCallback callback) {
        SignalsCore.getData(callback);
    }

    /**
     * Interface for static methods for tag changing.
     */
    @SuppressWarnings("WeakerAccess")
    public static class TagApi {

        /**
         * Each chained call goes back through the static PingOneSignals method, so both paths
         * behave the same.
         */
        public PingOneSignals.TagApi addTag(@NonNull String tagName) {
            PingOneSignals.addTag(tagName);
            return this;
        }

        public PingOneSignals.TagApi addTag(@NonNull String tagName, @NonNull String value) {
            PingOneSignals.addTag(tagName, value);
            return this;
        }

        public void flush() {
            PingOneSignals.flush();
        }
    }
}
