/*
 * Shows the remote screen image produced by DisplayFSM, building it up frame by frame in
 * updateImage. onCreate shows progress and starts the state machine with init and then step; the
 * first image dismisses the progress. onPause stops the machine, and onResume and onRestart call
 * init again. Back, or resuming without a connection, opens Onboarding with from_remote_display
 * set.
 */
package com.elsano.atxremoteviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elsano.atxremoteviewer.core.ATFActivity;
import com.elsano.atxremoteviewer.helpers.Help;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.elsano.atxremoteviewer.services.DisplayFSM;
import com.syvilix.generalutils.Print;

public class RemoteDisplay extends ATFActivity {
    @BindView(R.id.remote_display_image) ImageView remoteImage;
    @BindView(R.id.toolbar) Toolbar toolbar;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_display);
        ButterKnife.bind(this);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.back_white);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            // Enable back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        showProgress();

        DisplayFSM.getInstance().init();
        DisplayFSM.getInstance().step();
    }

    /**
     * Returns to Onboarding with from_remote_display set, which makes Onboarding reset any live
     * connection, and finishes this screen.
     */
    @Override public void onBackPressed() {
        Intent intent = new Intent(mActivity, Onboarding.class);
        intent.putExtra("from_remote_display", true);
        startActivity(intent);
        finish();
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread. In the Begin and
     * FirstImageReceived states, the frame is rotated by 90 degrees and replaces the image. In any
     * later state, the rotated frame is drawn at the top left over a copy of the current image and
     * clipped to its size, so a smaller piece changes only the area it covers. Later states need a
     * bitmap already shown, because the current drawable is cast to BitmapDrawable.
     */
    public void updateImage(Bitmap data, DisplayFSM.DisplayFSMState state) {
        runOnUiThread(() -> {
            dismissProgress();

            Bitmap result;

            if (state == DisplayFSM.DisplayFSMState.Begin || state == DisplayFSM.DisplayFSMState.FirstImageReceived) {
                Print.wtf("FirstImageReceived");
                result = Help.rotateImage(data, 90);
                remoteImage.setImageBitmap(result);
            }
            else {
                // Draw the new part over the current image
                Bitmap[] bitmaps = {((BitmapDrawable) remoteImage.getDrawable()).getBitmap(), Help.rotateImage(data, 90)};

                // A new ARGB_8888 bitmap is used, so the bitmap currently shown is never drawn
                // into.
                result = Bitmap.createBitmap(bitmaps[0].getWidth(), bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                Paint paint = new Paint();
                for (Bitmap bmp : bitmaps) {
                    canvas.drawBitmap(bmp, 0, 0, paint);
                }
                remoteImage.setImageBitmap(result);
            }
        });
    }

    @Override protected void onPause() {
        super.onPause();

        DisplayFSM.getInstance().stop();
    }

    @Override protected void onResume() {
        super.onResume();

        // Without a live connection, Onboarding is opened to reconnect, and this activity is left
        // running underneath.
        if(ConnectionManager.getInstance().isConnected()) {
            DisplayFSM.getInstance().init();
        } else {
            Intent intent = new Intent(mActivity, Onboarding.class);
            intent.putExtra("from_remote_display", true);
            startActivity(intent);
        }
    }

    @Override protected void onRestart() {
        System.out.println("YEE ON RESTART");
        super.onRestart();

        // onRestart is always followed by onResume, so init runs twice when returning while
        // connected.
        DisplayFSM.getInstance().init();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // ActionBar's Back button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
