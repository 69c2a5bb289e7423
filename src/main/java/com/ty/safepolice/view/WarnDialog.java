/*
 * Builds a custom dialog from values the constructor only stores. Once onCreate runs on first
 * show, it lays out the title, the message with its gravity, and confirm and cancel buttons wired
 * to WarnCallback.
 */
package com.ty.safepolice.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ty.safepolice.R;

/**
 * Confirm dialog: optional title, a message, and one (type 0) or two buttons. Null button texts mean 确定 / 取消.
 */
public class WarnDialog extends Dialog {
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private int type;
    private int gravity;
    private WarnCallback callback;

    public WarnDialog(Context context, String title, String message, String confirmText, String cancelText, int type,
                      boolean cancelable, int gravity, WarnCallback callback) {
        super(context);
        this.title = title;
        this.message = message;
        this.confirmText = confirmText == null ? "确定" : confirmText;
        this.cancelText = cancelText == null ? "取消" : cancelText;
        this.type = type;
        this.gravity = gravity;
        this.callback = callback;
        // cancelable controls back-key and outside-touch dismissal; cancelling that way does not
        // pass through the button listeners that call WarnCallback.
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warn_dialog);
        // Replaces the default window background with transparency, so only the layout's own
        // drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleView = (TextView) findViewById(R.id.warn_dialog_title);
        TextView messageView = (TextView) findViewById(R.id.warn_dialog_message);
        TextView confirmView = (TextView) findViewById(R.id.warn_dialog_confirm);
        TextView cancelView = (TextView) findViewById(R.id.warn_dialog_cancel);
        View line = findViewById(R.id.warn_dialog_line);

        // A null or empty title hides the title view entirely.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        messageView.setText(message);
        messageView.setGravity(gravity);
        confirmView.setText(confirmText);
        cancelView.setText(cancelText);
        // Only type 0 hides the cancel button and its divider line; any other value shows both.
        if (type == 0) {
            cancelView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling back, so the callback runs with this dialog already
                // closing and may open another dialog or screen.
                dismiss();
                callback.onCommit();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onCancel();
            }
        });
    }

    public interface WarnCallback {
        void onCancel();

        void onCommit();
    }
}
