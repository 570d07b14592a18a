/*
 * Receiver of fragment lifecycle events, one method per stage from pre-attach to detach. Every
 * method gets the same two arguments: the fragment's parent activity, which may be null, and the
 * fragment's class. No fragment instance, view or bundle is passed, so a receiver can tell which
 * fragment class reached which stage but cannot touch the fragment itself.
 */
package com.teltatec.signalssdk.core.fragments;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * Fragment lifecycle events, each with the fragment's parent activity (null when the fragment has
 * none at that point) and the fragment's class.
 */
public interface FragmentLifeCycleCallbacks {

    void onFragmentPreAttached(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentAttached(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentPreCreated(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentCreated(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentActivityCreated(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentViewCreated(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentStarted(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentResumed(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentPaused(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentStopped(@Nullable Activity parentActivity, Class<?> fragmentClass);

    /**
     * No bundle comes with this event, so a receiver only learns that state was saved, not what
     * was saved.
     */
    void onFragmentSaveInstanceState(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentViewDestroyed(@Nullable Activity parentActivity, Class<?> fragmentClass);

    void onFragmentDestroyed(@Nullable Activity parentActivity, Class<?> fragmentClass);

    /**
     * Last stage of the list; the parent activity may be null here.
     */
    void onFragmentDetached(@Nullable Activity parentActivity, Class<?> fragmentClass);
}
