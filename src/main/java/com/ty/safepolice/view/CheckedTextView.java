/*
 * Swaps between two background resources and two text colours as the checked state changes. Every
 * setter stores its value and calls refresh, so the view shows the pair for the current state.
 */
package com.ty.safepolice.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * TextView with a checked state; background and text colour follow it.
 */
public class CheckedTextView extends AppCompatTextView implements Checkable {
    private boolean checked = false;
    /**
     * 0 means no background: once refresh runs, setBackgroundResource(0) removes any background
     * set in XML.
     */
    private int checkedBackground = 0;
    private int normalBackground = 0;
    private int checkedTextColor;
    private int normalTextColor;

    public CheckedTextView(Context context) {
        this(context, null);
    }

    public CheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both colours start as the inflated text colour, so the text colour stays unchanged until
        // a colour setter is called.
        checkedTextColor = getCurrentTextColor();
        normalTextColor = getCurrentTextColor();
    }

    public void setCheckedBackground(int drawableRes) {
        checkedBackground = drawableRes;
        refresh();
    }

    public void setNormalBackground(int drawableRes) {
        normalBackground = drawableRes;
        refresh();
    }

    public void setCheckedTextColor(int color) {
        checkedTextColor = color;
        refresh();
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        refresh();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Not called from the constructor, so the XML background and colour stay until the first
     * setter or setChecked.
     */
    private void refresh() {
        setBackgroundResource(checked ? checkedBackground : normalBackground);
        setTextColor(checked ? checkedTextColor : normalTextColor);
    }
}
