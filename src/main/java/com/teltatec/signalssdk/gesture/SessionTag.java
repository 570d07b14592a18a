/*
 * Immutable named marker with an optional value and two creation times, built through
 * SessionTagBuilder. forName pre-fills the name and stamps uptime and wall-clock time at the call.
 * Equality, hashing and pattern matching all work on the name or name:value string, so the
 * timestamps play no part in them.
 */
package com.teltatec.signalssdk.gesture;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.Utils;

public class SessionTag {
    @NonNull
    private final String name;
    @Nullable
    private final String value;
    private final long timestamp;
    private final long epochTs;

    @NonNull
    public static SessionTagBuilder forName(@NonNull String name)
    {
        // uptimeMillis stops while the device is in deep sleep, so timestamp and epochTs can drift
        // apart across it.
        return newBuilder()
                .setName(name)
                .setTimestamp(SystemClock.uptimeMillis())
                .setEpochTs(System.currentTimeMillis());
    }

    SessionTag(@NonNull String name, @Nullable String value, long timestamp, long epochTs) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
        this.epochTs = epochTs;
    }

    /**
     * Timestamps start at zero and name and value at null, and stay so unless set before build.
     */
    public static SessionTagBuilder newBuilder() {
        return new SessionTagBuilder();
    }

    @NonNull
    @Override
    public String toString() {
        // A null or empty value prints just the name, so both give equal tags; e.g. name "a" with
        // value "b" prints "a:b", the same string as name "a:b" with no value.
        return TextUtils.isEmpty(value) ? name : (name + ":" + value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SessionTag.class != o.getClass()) return false;

        SessionTag other = (SessionTag) o;

        // Timestamps are ignored, so tags with the same name and value are equal whenever they
        // were created.
        return toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * The pattern is matched against the same string toString builds, so it must allow for the
     * colon and value when a value is set.
     */
    public boolean matchesPattern(@NonNull String pattern) {
        return Utils.matchesRegex(toString(), pattern);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEpochTs() {
        return epochTs;
    }

    public static class SessionTagBuilder {
        private String name;
        private String value;
        private long timestamp;
        private long epochTs;

        SessionTagBuilder() {
        }

        public SessionTagBuilder setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        public SessionTagBuilder setValue(@Nullable String value) {
            this.value = value;
            return this;
        }

        public SessionTagBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public SessionTagBuilder setEpochTs(long epochTs) {
            this.epochTs = epochTs;
            return this;
        }

        public SessionTag build() {
            return new SessionTag(name, value, timestamp, epochTs);
        }

        /**
         * Lists all four fields, unlike SessionTag.toString, which prints only name and value.
         */
        public String toString() {
            return "SessionTag.SessionTagBuilder(name=" + this.name + ", value=" + this.value + ", timestamp=" + this.timestamp + ", epochTs=" + this.epochTs + ")";
        }
    }
}
