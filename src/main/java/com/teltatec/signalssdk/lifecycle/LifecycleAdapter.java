/*
 * Gives empty bodies for the activity resume, pause and save-state callbacks and for most fragment
 * callbacks, so a subclass only writes the events it reacts to. The class stays abstract because
 * activity created, started, stopped and destroyed, and fragment started and resumed, have no body
 * here; LifecycleTracker supplies those six.
 */
package com.teltatec.signalssdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.core.fragments.FragmentLifeCycleCallbacks;

/**
 * Adapter with empty implementations for part of the activity and fragment
 * lifecycle callbacks.
 */
public abstract class LifecycleAdapter implements Application.ActivityLifecycleCallbacks,
    FragmentLifeCycleCallbacks {

  /**
   * Resume and pause events are dropped here without any effect, so a subclass that needs them
   * must override these methods itself.
   */
  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    // Not implemented
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {
    // Not implemented
  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity,
      @NonNull Bundle outState) {
    // Not implemented
  }

  /**
   * Fragment events here carry only the host activity, which may be null, and the fragment's
   * class, not the fragment instance; overriding one of these gives a subclass that single event
   * without writing the others.
   */
  @Override
  public void onFragmentPreAttached(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentAttached(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentPreCreated(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentCreated(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentActivityCreated(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentViewCreated(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentPaused(@Nullable Activity parentActivity, Class<?> fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentStopped(@Nullable Activity parentActivity, Class<?> fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentSaveInstanceState(@Nullable Activity parentActivity,
      Class<?> fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentViewDestroyed(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentDestroyed(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }

  @Override
  public void onFragmentDetached(@Nullable Activity parentActivity, Class<?>
      fragmentClass) {
    // Not implemented
  }
}
