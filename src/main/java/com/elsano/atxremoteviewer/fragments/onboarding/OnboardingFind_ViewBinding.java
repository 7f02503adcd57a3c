/*
 * Attaches the two views OnboardingFind uses, its find button and loading layout, by id from the
 * inflated view. It nulls both fields on unbind so the fragment keeps no view references.
 */
package com.elsano.atxremoteviewer.fragments.onboarding;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elsano.atxremoteviewer.R;

public class OnboardingFind_ViewBinding implements Unbinder {
  private OnboardingFind target;

  @UiThread
  public OnboardingFind_ViewBinding(OnboardingFind target, View source) {
    this.target = target;

    // Both lookups are required, so a layout lacking either id or holding a different view type
    // fails here instead of later.
    target.onboardingFind = Utils.findRequiredViewAsType(source, R.id.onboarding_find, "field 'onboardingFind'", Button.class);
    target.onboardingLoading = Utils.findRequiredViewAsType(source, R.id.onboarding_loading, "field 'onboardingLoading'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnboardingFind target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onboardingFind = null;
    target.onboardingLoading = null;
  }
}
