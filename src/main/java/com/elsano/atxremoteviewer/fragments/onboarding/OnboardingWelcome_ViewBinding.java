/*
 * Binds OnboardingWelcome's next field to the Button with id onboarding_next, the same id
 * OnboardingEnd binds, and sets it back to null on unbind.
 */
package com.elsano.atxremoteviewer.fragments.onboarding;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elsano.atxremoteviewer.R;

public class OnboardingWelcome_ViewBinding implements Unbinder {
  private OnboardingWelcome target;

  @UiThread
  public OnboardingWelcome_ViewBinding(OnboardingWelcome target, View source) {
    this.target = target;

    target.next = Utils.findRequiredViewAsType(source, R.id.onboarding_next, "field 'next'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnboardingWelcome target = this.target;
    // Unbinding twice throws, since the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next = null;
  }
}
