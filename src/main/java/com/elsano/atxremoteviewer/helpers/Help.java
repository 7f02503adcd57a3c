package com.elsano.atxremoteviewer.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.content.ContextCompat;

public class Help {

    /**
     * True only when every given permission is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new bitmap turned clockwise by the given degrees.
     */
    public static Bitmap rotateImage(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Four bytes, high first.
     */
    public static byte[] intToBytes(int data) {
        return new byte[]{(byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data};
    }
}
