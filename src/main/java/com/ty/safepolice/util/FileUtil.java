/*
 * Lazily created shared instance with helpers that delete a single file and return the external
 * storage root path.
 */
package com.ty.safepolice.util;

import android.os.Environment;

import java.io.File;

/**
 * File helpers on external storage.
 */
public class FileUtil {
    private static FileUtil instance;

    public synchronized static FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    public void deleteFile(String path) {
        File file = new File(path);
        // Directories and missing paths are left alone; only a regular file is deleted.
        if (file.isFile()) {
            file.delete();
        }
    }

    public String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
