/*
 * Lets the user into Onboarding only with Bluetooth and fine location permissions. When both are
 * held it opens Onboarding at once; otherwise it requests them with code 189 and continues in
 * onRequestPermissionsResult.
 */
package com.elsano.atxremoteviewer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.elsano.atxremoteviewer.core.ATFActivity;
import com.elsano.atxremoteviewer.helpers.Help;

public class Splash extends ATFActivity {
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Check for permissions:
        btEnabled = Help.hasPermissions(mActivity, android.Manifest.permission.BLUETOOTH, android.Manifest.permission.ACCESS_FINE_LOCATION);

        if(!btEnabled) {
            ActivityCompat.requestPermissions(mActivity, new String[] {
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, 189);
        }
        else {
            Intent intent = new Intent(mActivity, Onboarding.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Goes on to Onboarding only if every result is granted. For example, [granted, denied] sets
     * btEnabled back to false and asks again for both permissions. An empty result or a denied
     * first permission ends the handling and leaves the splash on screen.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 189:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    btEnabled = true;

                    for(int res : grantResults) {
                        if(res != PackageManager.PERMISSION_GRANTED) {
                            btEnabled = false;
                        }
                    }

                    if(btEnabled) {
                        // Take me to Onboarding
                        Intent intent = new Intent(mActivity, Onboarding.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        // Ask permission again
                        ActivityCompat.requestPermissions(mActivity, new String[] {
                                android.Manifest.permission.BLUETOOTH,
                                android.Manifest.permission.ACCESS_FINE_LOCATION}, 189);
                    }
                }

                break;
        }
    }
}
