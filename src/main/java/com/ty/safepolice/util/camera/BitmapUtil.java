/*
 * Rotates a bitmap by the given degrees through a Matrix, with filtering; a 90 or 270 turn swaps
 * width and height.
 */
package com.ty.safepolice.util.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers for captured photos.
 */
public class BitmapUtil {

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
