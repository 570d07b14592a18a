package com.teltatec.signalssdk.metadata;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map filled through value providers: a value is computed, at insert time, only if its key is
 * not block-listed. Null results and exceptions leave the key out.
 */
class MetadataMap {
    private final Set<String> blackList;
    private final Map<String, Object> values;

    public interface ValueProvider <T> {
        T compute();
    }

    MetadataMap(@NonNull Set<String> blackList) {
        this.blackList = blackList;
        this.values = new HashMap<>();
    }

    /**
     * A later insert with the same key overwrites the earlier value. An exception from compute()
     * is logged and swallowed.
     */
    public <T> void insert(@NonNull final String key, @NonNull final MetadataMap.ValueProvider<T> calcValue) {
        try {
            if (!this.blackList.contains(key)) {
                final T val = calcValue.compute();
                if (val != null) {
                    this.values.put(key, val);
                }
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to insert metadata key: " + key);
        }
    }

    /**
     * Lets callers skip a whole group when its guard key is block-listed.
     */
    public boolean isAllowed(@NonNull String key) {
        return !this.blackList.contains(key);
    }

    @SuppressWarnings("WeakerAccess")
    public Map<String, Object> getValues() {
        return values;
    }
}
