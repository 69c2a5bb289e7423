/*
 * Installs itself as the default handler for uncaught exceptions. Each crash is written with
 * device details to a timestamped file on external storage, reported through MobclickAgent and
 * printed. init must run first: it stores the context used for the package lookup and for
 * reporting, and it keeps the previously installed handler. After reporting, a non-null throwable
 * leads to a thread that runs a Looper and then to the process being killed; only a null throwable
 * is passed on to the previous handler.
 */
package com.ty.safepolice.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 处理不能被程序处理的异常
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "TYCrashHandler";
    /**
     * Constant true, so every uncaught exception takes the handling path below.
     */
    private static final boolean ENABLED = true;
    private static CrashHandler instance;
    private static final String crashPrefix = "crash";
    private static final String traceSuffix = ".trace";
    private static final String logDirectory = Environment.getExternalStorageDirectory().getPath() + "/ty_test/log/";
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Read before the replacement, so defaultHandler holds whatever was installed earlier,
        // possibly null.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ENABLED) {
            try {
                dumpCrash(ex);
            } catch (IOException e) {
                e.printStackTrace();
            }
            MobclickAgent.reportError(context, ex);
            ex.printStackTrace();
            // startLooperThread runs first and returns true for any non-null throwable, so the
            // previous handler is reached only when ex is null and one was saved. Every other case
            // ends the app, kills its process and exits with status 10.
            if (!startLooperThread(ex) && defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                MyApplication.exitApp(context);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }

    private void writeDeviceInfo(PrintWriter writer) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException if the package lookup fails; dumpCrash catches it and only
        // logs an error.
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        // Produces lines of the form App Version: name_code and OS Version: release_sdk, followed
        // by vendor, model and ABI lines.
        writer.print("App Version: ");
        writer.print(pi.versionName);
        writer.print('_');
        writer.println(pi.versionCode);

        // Android version.
        writer.print("OS Version: ");
        writer.print(Build.VERSION.RELEASE);
        writer.print("_");
        writer.println(Build.VERSION.SDK_INT);

        // Device model.
        writer.print("Vendor: ");
        writer.println(Build.MANUFACTURER);
        writer.print("Model: ");
        writer.println(Build.MODEL);

        // Device ABI.
        writer.print("CPU ABI: ");
        writer.println(Build.CPU_ABI);
    }

    private boolean startLooperThread(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        // The new thread prepares its own Looper and stays inside loop; the throwable itself is
        // checked only for null.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * Returns with just a log warning when external storage is not mounted. The file name is
     * "crash" + the yyyy-MM-dd HH-mm-ss time (no colons, which FAT storage refuses) + ".trace", so two crashes in the same second write
     * the same file, the later replacing the earlier.
     */
    private void dumpCrash(Throwable ex) throws IOException {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.w(TAG, "sdcard unmounted,skip dump exception");
            return;
        }

        // 文件保存路径
        File dir = new File(logDirectory);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the directory is still missing, opening the
            // FileWriter throws and the catch below logs it.
            dir.mkdirs();
        }

        // 以当前时间创建log文件
        long current = System.currentTimeMillis();
        // The string is formatted once: the file's first line keeps the colons, while the file
        // name swaps them for dashes.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        File file = new File(logDirectory + crashPrefix + time.replace(':', '-') + traceSuffix);
        try {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.println(time);
            writeDeviceInfo(writer);
            writer.println();
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "dump crash info failed");
        }
    }

}
