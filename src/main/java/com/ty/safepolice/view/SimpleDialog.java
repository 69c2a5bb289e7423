/*
 * A dialog that shows an optional message in the text view of simple_dialog. setMessage may be
 * called before or after the dialog is built. It stores the visibility and text and applies them
 * at once only if the view exists, and onCreate applies the stored pair when the layout is
 * created.
 */
package com.ty.safepolice.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.ty.safepolice.R;

public class SimpleDialog extends Dialog {
    private boolean messageVisible = false;
    /**
     * Starts empty and hidden, so a dialog shown without setMessage has no visible message.
     */
    private String message = "";
    private AppCompatTextView messageView;

    public SimpleDialog(Context context) {
        super(context);
    }

    public SimpleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SimpleDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_dialog);

        messageView = (AppCompatTextView) findViewById(R.id.simple_txt);
        if (messageVisible) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        // A null message leaves whatever text the layout or an earlier call set.
        if (message != null) {
            messageView.setText(message);
        }

    }

    public void setMessage(boolean visible, String msg) {
        messageVisible = visible;
        message = msg;
        // Before onCreate there is no view yet; the stored values are applied there instead.
        if (messageView != null) {
            if (messageVisible) {
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
            if (message != null) {
                messageView.setText(message);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }
}
