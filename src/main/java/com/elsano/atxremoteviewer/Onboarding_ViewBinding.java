/*
 * Connects four Onboarding fields to views found by id in a given layout and later clears them.
 * The constructor checks each view against its expected class and stores it in the target's field.
 * unbind nulls the same four fields and drops the target, so Onboarding no longer holds those
 * views.
 */
package com.elsano.atxremoteviewer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the container, title, toolbar and title bar of Onboarding.
 */
public class Onboarding_ViewBinding implements Unbinder {
  private Onboarding target;

  @UiThread
  public Onboarding_ViewBinding(Onboarding target, View source) {
    this.target = target;

    target.onboardingContainer = Utils.findRequiredViewAsType(source, R.id.onboarding_container, "field 'onboardingContainer'", FrameLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Onboarding target = this.target;
    // Dropping the target before clearing makes unbind one-shot: a second call finds null and
    // throws instead of touching the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onboardingContainer = null;
    target.title = null;
    target.toolbar = null;
    target.titleBar = null;
  }
}
