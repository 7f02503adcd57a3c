/*
 * Fills RemoteDisplay's image and toolbar fields from views found by id in the source view;
 * findRequiredViewAsType fails at binding time if either view is missing or of another class.
 * unbind nulls both fields and forgets the target.
 */
package com.elsano.atxremoteviewer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the remote image and toolbar of RemoteDisplay.
 */
public class RemoteDisplay_ViewBinding implements Unbinder {
  private RemoteDisplay target;

  @UiThread
  public RemoteDisplay_ViewBinding(RemoteDisplay target, View source) {
    this.target = target;

    target.remoteImage = Utils.findRequiredViewAsType(source, R.id.remote_display_image, "field 'remoteImage'", ImageView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RemoteDisplay target = this.target;
    // A second unbind throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.remoteImage = null;
    target.toolbar = null;
  }
}
