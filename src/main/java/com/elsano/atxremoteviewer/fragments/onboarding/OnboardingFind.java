/*
 * Runs one onboarding step in which a single button starts or stops a Bluetooth LE scan for a
 * device advertising a given service UUID and name. The subscription in scanSub is the shared
 * state: it is non-null while a scan runs and is reset to null by the doOnUnsubscribe hook
 * whenever the scan stops. The first match saves its MAC address to preferences and to Const,
 * stops the scan and tells the host activity to advance. onDestroy and retryConnection reuse the
 * same subscription and click handler.
 */
package com.elsano.atxremoteviewer.fragments.onboarding;

import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elsano.atxremoteviewer.Onboarding;
import com.elsano.atxremoteviewer.R;
import com.elsano.atxremoteviewer.core.ATFActivity;
import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.helpers.CommParser;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.syvilix.generalutils.FragmentInteractionListener;
import com.syvilix.generalutils.Prefs;
import com.syvilix.generalutils.Print;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanSettings;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Onboarding step that scans over BLE and stores the first matching device's MAC address, then
 * reports NEXT with the find tag to the host.
 */
public class OnboardingFind extends Fragment {
  private Subscription scanSub;
  private FragmentInteractionListener mListener;
  @BindView(R.id.onboarding_find) Button onboardingFind;
  @BindView(R.id.onboarding_loading) LinearLayout onboardingLoading;
  private ATFActivity mActivity;

  public static OnboardingFind newInstance() {
    OnboardingFind frag = new OnboardingFind();
    Bundle args = new Bundle();
    frag.setArguments(args);
    return frag;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both casts need the host activity to be an ATFActivity that also implements
    // FragmentInteractionListener; otherwise creation fails with ClassCastException.
    mActivity = (ATFActivity) getActivity();
    mListener = (FragmentInteractionListener) getActivity();
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_onboarding_find, container, false);
    // Fills onboardingFind and onboardingLoading, which onViewCreated uses right after.
    ButterKnife.bind(this, v);
    return v;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The button toggles between starting and stopping a BLE scan
    onboardingFind.setOnClickListener(v -> {
      if (scanSub != null){
        onboardingLoading.setVisibility(View.GONE);
        onboardingFind.setText(getString(R.string.onboarding_find_start));
        // Unsubscribing fires doOnUnsubscribe, which nulls scanSub, so the next click takes the
        // start branch.
        this.scanSub.unsubscribe();
      } else {
        // Drops any current BLE connection and resets the parser before a new device is looked
        // for.
        ConnectionManager.getInstance().triggerDisconnect();
        CommParser.resetParser();
        Print.d("Before scan");
        onboardingLoading.setVisibility(View.VISIBLE);
        onboardingFind.setText(getString(R.string.onboarding_find_stop));
        // Uses low latency mode with all-match callbacks. The filter admits only devices matching
        // both the service UUID and the device name, and results are delivered on the main thread
        // so the handlers can touch views.
        this.scanSub =
            ConnectionManager.getInstance()
                .getBleClient()
                .scanBleDevices(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                    new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c"))
                        .setDeviceName("BTDrive2")
                        .build())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(() -> {
                  scanSub = null;
                  mActivity.runOnUiThread(() -> {
                  });
                  Print.d("onUnsubscribe");
                })
                .subscribe(result -> {
                  String macAddress = result.getBleDevice()
                      .getMacAddress();
                  // apply commits the key selected_mac asynchronously.
                  Prefs.getInstance()
                      .edit()
                      .putString("selected_mac", macAddress)
                      .apply();
                  Print.d("Subscribe callback", "Found something",
                      "selected mac: " + macAddress);
                  Const.BLE_MAC_ADDRESS = macAddress;
                  // Stopping after the first result matters because all-match callbacks would
                  // otherwise keep delivering devices and re-run this handler.
                  scanSub.unsubscribe();
                  mListener.onFragmentInteraction(Onboarding.NEXT, Onboarding.FIND_TAG);
                }, error -> {
                  Print.d("Error: " + error.getMessage());
                  // On error the scan ends and scanSub becomes null, so the button goes back to
                  // its start state.
                  onboardingLoading.setVisibility(View.GONE);
                  onboardingFind.setText(getString(R.string.onboarding_find_start));
                  scanSub.unsubscribe();
                }, () -> Print.d("Completed"));
      }
    });
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Stops a running scan so it does not outlive the fragment.
    if (scanSub != null) {
      scanSub.unsubscribe();
    }
  }

  public void retryConnection(){
    // Simulates a button press, so it starts a scan when none runs but stops one that is running.
    // The null check covers calls made before the view is bound.
    if (onboardingFind != null)
      onboardingFind.performClick();
  }

}
