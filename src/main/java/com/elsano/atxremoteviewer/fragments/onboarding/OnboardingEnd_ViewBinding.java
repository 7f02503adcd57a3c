/*
 * Binds the onboardingNext button of OnboardingEnd to the view with id onboarding_next and clears
 * it again on unbind.
 */
package com.elsano.atxremoteviewer.fragments.onboarding;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elsano.atxremoteviewer.R;

public class OnboardingEnd_ViewBinding implements Unbinder {
  private OnboardingEnd target;

  @UiThread
  public OnboardingEnd_ViewBinding(OnboardingEnd target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or is not a Button.
    target.onboardingNext = Utils.findRequiredViewAsType(source, R.id.onboarding_next, "field 'onboardingNext'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnboardingEnd target = this.target;
    // A second unbind throws because target was already cleared to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onboardingNext = null;
  }
}
