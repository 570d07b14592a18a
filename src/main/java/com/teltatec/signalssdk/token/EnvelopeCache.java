/*
 * Holds the envelope token in memory and in the preference store, and loads a previous token from
 * the store in the background when constructed. The background load keeps the stored token only if
 * it is newer than the client config's TTL, and only if nothing has been stored in the meantime.
 * storeEnvelope writes both the in-memory field and the store with the current time, and
 * getEnvelope reads the field without locking, relying on its volatile declaration.
 */
package com.teltatec.signalssdk.token;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.storage.PreferenceStore;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.TaskExecutor;

/**
 *
 * Class to store and retrieve an envelope token.
 */
public final class EnvelopeCache {

    @NonNull private final Globals globals;
    /*
    In-memory copy of the envelope token
     */
    @Nullable private volatile String envelope;

    /**
     * The cached envelope is checked against the client config's envelope TTL in seconds.
     */
    public EnvelopeCache(@NonNull final Globals globals, final PointerManager pointerManager) {
        this.globals = globals;
        // The TTL is read once here; later config changes do not affect the pending load.
        loadCachedEnvelope(pointerManager.getClientConfig().getEnvelopeTtlSeconds());
    }

    @SuppressWarnings("ConstantConditions")
    private void loadCachedEnvelope(final long envelopeTtlSeconds) {
        try {
            // The load runs as an INIT task, so getEnvelope can return null right after
            // construction until it finishes or storeEnvelope is called.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the store read entirely when a token is already in memory.
                        if (envelope == null) {
                            final String envelopeToken = readCachedToken();
                            final long envelopeTs = readCachedTimestamp();
                            if (!TextUtils.isEmpty(envelopeToken)) {
                                long ts = System.currentTimeMillis();
                                // Stored timestamps are in milliseconds, so the TTL is scaled:
                                // with a TTL of 3600 a token saved 59 minutes ago is kept, one
                                // saved 61 minutes ago is ignored. A missing timestamp reads as 0,
                                // which makes the token look decades old.
                                if (ts - envelopeTs < envelopeTtlSeconds * 1000) {
                                    synchronized (EnvelopeCache.this) {
                                        // Checked again, as storeEnvelope may have run meanwhile.
                                        if (envelope == null) envelope = envelopeToken;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.errorWithMessage(e, "Failed to get envelope from cache");
                    }
                }
            }, TaskExecutor.TaskType.INIT);
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Failed to init envelope");
        }
    }

    @Nullable
    private String readCachedToken() {
        String token = null;
        try {
            final PreferenceStore store = new PreferenceStore(globals);
            token = store.getEnvelopeToken();
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Failed to get envelope token from cache");
        }
        return token;
    }

    private long readCachedTimestamp() {
        long timestamp = 0;
        try {
            final PreferenceStore store = new PreferenceStore(globals);
            timestamp = store.getEnvelopeRefreshTs(0);
        } catch (Exception e) {
            Logger.errorWithMessage(e, "Failed to get envelope ttl from cache");
        }
        return timestamp;
    }

    /**
     * Shares the lock with the loader's check, so a token stored here is never replaced by the
     * older cached one. Null or empty tokens are ignored, leaving both copies unchanged.
     */
    synchronized void storeEnvelope(@Nullable final String newEnvelope) {
        if (!TextUtils.isEmpty(newEnvelope)) {
            envelope = newEnvelope;
            final PreferenceStore store = new PreferenceStore(globals);
            store.saveEnvelopeToken(newEnvelope, System.currentTimeMillis());
        }
    }

    /**
     * Null until the background load or a store supplies a token.
     */
    @Nullable
    public String getEnvelope() {
        return envelope;
    }
}
