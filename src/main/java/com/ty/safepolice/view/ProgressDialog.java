/*
 * A dialog showing a UIProgress bar whose value can be set from any thread. setProgress posts a
 * message to a Handler built with the dialog, and the handler applies the value on the Looper of
 * the thread that created the dialog. Messages still queued when the window detaches are dropped.
 */
package com.ty.safepolice.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

import com.ty.safepolice.R;

public class ProgressDialog extends Dialog {
    private UIProgress progressView = null;
    /**
     * The no-argument Handler binds to the creating thread's Looper; code 1050 is the only message
     * it acts on, and any other is ignored.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1050:
                    int progress = msg.arg1;
                    progressView.setProgress(progress);
                    break;
            }
        }
    };

    public ProgressDialog(@NonNull Context context) {
        super(context);
    }

    public ProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ProgressDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);

        progressView = (UIProgress) findViewById(R.id.progress_dialog_ui);

    }

    public void setProgress(int progress) {
        Message msg = new Message();
        msg.what = 1050;
        // arg1 carries the progress value as given; no range is enforced here.
        msg.arg1 = progress;
        progressHandler.sendMessage(msg);
    }

    @Override
    public void dismiss() {
        // Queues a reset to 0 for the next show, after the window is gone: onDetachedFromWindow
        // drops what was queued before.
        super.dismiss();
        setProgress(0);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token removes every pending message, so no update reaches the view after the
        // window is gone.
        progressHandler.removeCallbacksAndMessages(null);
    }
}
