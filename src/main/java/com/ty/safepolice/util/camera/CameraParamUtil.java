/*
 * Holds camera parameter steps and one size picker behind a lazily created singleton. Each
 * parameter method changes one setting on the Camera.Parameters passed in. Flash and white balance
 * are set only when the camera lists the wanted mode. Picture and preview sizes share one
 * selection rule.
 */
package com.ty.safepolice.util.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera parameter choices for CameraInterface: sizes that match the screen's height/width ratio.
 */
@SuppressWarnings("deprecation")
public class CameraParamUtil {
    private static CameraParamUtil instance;

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public synchronized static CameraParamUtil getInstance() {
        if (instance == null) {
            instance = new CameraParamUtil();
        }
        return instance;
    }

    public void prepareParameters(Camera.Parameters parameters) {
        parameters.setJpegQuality(90);
    }

    public void adjustParameters(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedWhiteBalance();
        if (modes != null && modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    public void completeParameters(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    public Camera.Size getPictureSize(List<Camera.Size> sizes, float screenProp, int minWidth) {
        return chooseSize(sizes, screenProp, minWidth);
    }

    public Camera.Size getPreviewSize(List<Camera.Size> sizes, float screenProp, int minWidth) {
        return chooseSize(sizes, screenProp, minWidth);
    }

    /**
     * The smallest size at least minWidth wide whose width/height is closest to screenProp
     * (camera sizes are landscape, the screen is portrait); the largest size when none is that wide.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, float screenProp, int minWidth) {
        Camera.Size best = null;
        // sizes must hold at least one entry, since the first one seeds the fallback.
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width > largest.width) {
                largest = size;
            }
            if (size.width < minWidth) {
                continue;
            }
            if (best == null) {
                best = size;
                continue;
            }
            float diff = Math.abs((float) size.width / size.height - screenProp);
            float bestDiff = Math.abs((float) best.width / best.height - screenProp);
            // A size replaces best only when its ratio is closer by more than 0.01, or within 0.01
            // and narrower. With screenProp 1.777 and minWidth 1000, 1280x720 is taken first and
            // 1920x1080 ties on ratio but is wider, so 1280x720 stays. With minWidth 2000 neither
            // qualifies and 1920x1080 comes back as largest.
            if (diff < bestDiff - 0.01f || (Math.abs(diff - bestDiff) <= 0.01f && size.width < best.width)) {
                best = size;
            }
        }
        return best == null ? largest : best;
    }
}
