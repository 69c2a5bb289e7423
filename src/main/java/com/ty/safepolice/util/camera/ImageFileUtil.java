package com.ty.safepolice.util.camera;

import android.graphics.Bitmap;

import com.ty.safepolice.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves captured photos as JPEG under DCIM/Camera.
 */
public class ImageFileUtil {

    /**
     * Returns the saved file's path, or null when it could not be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        String dir = FileUtil.getInstance().getRootPath() + "/DCIM/Camera/";
        String path = dir + "SafePolice_" + System.currentTimeMillis() + ".jpg";
        try {
            new File(dir).mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }
}
