/*
 * Template for an onboarding step. onCreate takes the host activity as the listener; onCreateView
 * inflates layout(), binds views into this fragment, then sets nextButton() to send NEXT with
 * stepTag() to that listener. Subclasses change a step only by overriding those three hooks.
 */
package com.elsano.atxremoteviewer.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elsano.atxremoteviewer.Onboarding;
import com.elsano.atxremoteviewer.R;
import com.syvilix.generalutils.FragmentInteractionListener;

/**
 * Onboarding step that greets the user; its next button reports NEXT with the welcome tag.
 */
public class OnboardingWelcome extends Fragment {
  private FragmentInteractionListener mListener;
  @BindView(R.id.onboarding_next) Button next;

  public static OnboardingWelcome newInstance() {
    OnboardingWelcome frag = new OnboardingWelcome();
    frag.setArguments(new Bundle());
    return frag;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host activity must implement FragmentInteractionListener; any other host makes this cast
    // throw ClassCastException.
    mListener = (FragmentInteractionListener) getActivity();
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(layout(), container, false);
    // Binding has to come first, since nextButton() returns a bound field that is null before this
    // call.
    ButterKnife.bind(this, v);
    nextButton().setOnClickListener(view -> mListener.onFragmentInteraction(Onboarding.NEXT, stepTag()));
    return v;
  }

  protected int layout() {
    return R.layout.fragment_onboarding_welcome;
  }

  protected String stepTag() {
    return Onboarding.WELCOME_TAG;
  }

  protected Button nextButton() {
    return next;
  }
}
