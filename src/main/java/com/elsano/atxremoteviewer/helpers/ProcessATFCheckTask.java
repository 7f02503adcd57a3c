package com.elsano.atxremoteviewer.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.elsano.atxremoteviewer.data.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProcessATFCheckTask extends AsyncTask<Bitmap, Void, Void> {

    private Context mContext;
    private Bitmap mScreenshot;
    private Bitmap mMaskWindow;

    /**
     * Task that handles the app checking process
     * @param context Activity starting ProcessATFCheckTask
     */
    public ProcessATFCheckTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Bitmap... bitmaps) {
        // The caller must pass at least two bitmaps, the screenshot first and the mask window
        // second, or this throws.
        mScreenshot = bitmaps[0];
        mMaskWindow = bitmaps[1];

        // Save screenshot
        File savedFile = bitmapToFile(mScreenshot);

        // Crop the centre of the screenshot to the mask window size
        Bitmap croppedImage = drawToBitmap(mMaskWindow.getWidth(), mMaskWindow.getHeight());
        // Each call writes a separate timestamped temp file, so one run leaves four PNGs in
        // storage.
        bitmapToFile(croppedImage);

        // Take the left and right thirds of the cropped image
        Bitmap left = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth() / 3, croppedImage.getHeight());
        // The right third starts at two thirds of the width; for a 301 pixel wide crop that is x
        // 200 with width 100, so the last column is dropped.
        Bitmap right = Bitmap.createBitmap(croppedImage, (croppedImage.getWidth() / 3) * 2, 0, croppedImage.getWidth() / 3, croppedImage.getHeight());

        bitmapToFile(left);
        bitmapToFile(right);

        Intent intent = new Intent(Const.BROADCAST_ATF_CHECK);
        // bitmapToFile returns null on an IO failure; the broadcast then carries no path.
        intent.putExtra("saved_file_path", savedFile != null ? savedFile.getAbsolutePath() : null);
        mContext.sendBroadcast(intent);

        return null;
    }

    /**
     * Accepts a bitmap and writes it to the application storage
     * @param screenshot Provided bitmap from a process
     * @return Created file, or null if it could not be created
     */
    private File bitmapToFile(Bitmap screenshot) {

        // Convert bitmap into file
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The timestamp has one second resolution; createTempFile adds a unique suffix, so saves
        // within the same second do not collide.
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = null;

        try {
            // getExternalFilesDir can return null when external storage is unavailable, and
            // createTempFile then falls back to the system temp directory.
            storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".png", storageDir);
            FileOutputStream out = new FileOutputStream(image);
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Crops a centred window of the given size from the screenshot
     * @param windowWidth Window width
     * @param windowHeight Window height
     * @return Cropped bitmap
     */
    private Bitmap drawToBitmap(int windowWidth, int windowHeight) {

        int centerX = mScreenshot.getWidth() / 2;
        int centerY = mScreenshot.getHeight() / 2;

        // If the window is wider than the screenshot, startX goes negative and createBitmap
        // throws.
        int startX = centerX - (windowWidth / 2);
        int startY = centerY - (windowHeight / 2);

        // Crop image
        return Bitmap.createBitmap(mScreenshot, startX, startY, windowWidth, windowHeight);
    }

}
