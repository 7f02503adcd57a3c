/*
 * Reuses OnboardingWelcome's inflate, bind and click wiring and overrides its three hooks. The end
 * layout is inflated, the button bound to onboardingNext gets the listener, and clicks send the
 * end tag instead of the welcome one.
 */
package com.elsano.atxremoteviewer.fragments.onboarding;

import android.os.Bundle;
import android.widget.Button;

import butterknife.BindView;

import com.elsano.atxremoteviewer.Onboarding;
import com.elsano.atxremoteviewer.R;

/**
 * Last onboarding step; its next button reports NEXT with the end tag.
 */
public class OnboardingEnd extends OnboardingWelcome {
  @BindView(R.id.onboarding_next) Button onboardingNext;

  public static OnboardingEnd newInstance() {
    OnboardingEnd frag = new OnboardingEnd();
    frag.setArguments(new Bundle());
    return frag;
  }

  @Override protected int layout() {
    return R.layout.fragment_onboarding_end;
  }

  @Override protected String stepTag() {
    return Onboarding.END_TAG;
  }

  @Override protected Button nextButton() {
    return onboardingNext;
  }
}
