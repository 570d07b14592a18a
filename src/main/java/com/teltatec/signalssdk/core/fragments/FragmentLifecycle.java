package com.teltatec.signalssdk.core.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Forwards the fragment lifecycle of registered activities (android.app fragments, nested ones
 * included) to a FragmentLifeCycleCallbacks.
 */
@SuppressWarnings("deprecation")
public class FragmentLifecycle {

    /**
     * One forwarder serves every activity; the parent activity is read from each fragment.
     */
    @NonNull
    private final FragmentManager.FragmentLifecycleCallbacks forwarder;

    private FragmentLifecycle(@NonNull FragmentLifeCycleCallbacks callbacks) {
        this.forwarder = new Forwarder(callbacks);
    }

    /**
     * Fragment lifecycle callbacks exist from API 26 (O); below that there is nothing to forward,
     * so null is returned.
     *
     * @param callbacks receiver of the fragment events
     * @return a new instance, or null when the platform has no fragment lifecycle callbacks
     */
    @Nullable
    public static FragmentLifecycle createInstance(@NonNull FragmentLifeCycleCallbacks callbacks) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        return new FragmentLifecycle(callbacks);
    }

    /**
     * Start forwarding the fragment events of an activity, child fragments included.
     *
     * @param activity activity whose fragments are followed
     */
    public void register(@NonNull Activity activity) {
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(forwarder, true);
    }

    /**
     * Stop forwarding the fragment events of an activity.
     *
     * @param activity activity registered before
     */
    public void unregister(@NonNull Activity activity) {
        activity.getFragmentManager().unregisterFragmentLifecycleCallbacks(forwarder);
    }

    private static class Forwarder extends FragmentManager.FragmentLifecycleCallbacks {

        @NonNull
        private final FragmentLifeCycleCallbacks callbacks;

        Forwarder(@NonNull FragmentLifeCycleCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
            callbacks.onFragmentPreAttached(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
            callbacks.onFragmentAttached(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            callbacks.onFragmentPreCreated(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            callbacks.onFragmentCreated(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            callbacks.onFragmentActivityCreated(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            callbacks.onFragmentViewCreated(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            callbacks.onFragmentStarted(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            callbacks.onFragmentResumed(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            callbacks.onFragmentPaused(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentStopped(FragmentManager fm, Fragment f) {
            callbacks.onFragmentStopped(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
            callbacks.onFragmentSaveInstanceState(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
            callbacks.onFragmentViewDestroyed(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            callbacks.onFragmentDestroyed(f.getActivity(), f.getClass());
        }

        @Override
        public void onFragmentDetached(FragmentManager fm, Fragment f) {
            callbacks.onFragmentDetached(f.getActivity(), f.getClass());
        }
    }
}
