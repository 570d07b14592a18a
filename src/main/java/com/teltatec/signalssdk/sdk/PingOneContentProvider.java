/*
 * Tracks in one static flag whether an activity of the application is resumed. It does this by
 * registering activity lifecycle callbacks on the application when Android creates the provider,
 * and hasResumedActivity reads that flag. Only the resume and pause events change the flag. The
 * content methods store nothing and return null or zero.
 */
package com.teltatec.signalssdk.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.Utils;

/**
 * Created by Android at process start from the library's manifest, before the app can initialise
 * the SDK. It follows the application's activity lifecycle from then on, so the SDK can tell
 * whether an activity was already resumed when it was initialised. It holds no data.
 */
public class PingOneContentProvider extends ContentProvider {

    /**
     * Volatile because the lifecycle callbacks write it while callers on other threads read it; it
     * stays false until the first resume is seen.
     */
    private static volatile boolean activityResumed = false;

    /**
     * @return whether an activity of the application is resumed now
     */
    public static boolean hasResumedActivity() {
        return activityResumed;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // With no context or no application found, no callbacks are registered, and the flag stays
        // false for the whole process.
        final Application application = context != null ? Utils.getApplication(context) : null;
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                }

                // With two activities, Android pauses the outgoing one before it resumes the
                // incoming one, so the flag goes false and then true and ends true.
                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    activityResumed = true;
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    // Set back to false on every pause, so a paused app reads as having no resumed
                    // activity.
                    activityResumed = false;
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                }
            });
        }
        // Returns true even when nothing was registered, so the provider still counts as created.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Holds no data: every query gets no cursor, and insert, delete and update change nothing.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
