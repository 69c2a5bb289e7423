/*
 * A LinearLayout that inflates R.layout.uiprogress and keeps references to its text label and
 * progress bar, both set to zero when constructed. setProgress writes one integer to the bar and
 * to the label with a percent sign appended.
 */
package com.ty.safepolice.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.ty.safepolice.R

/**
 * description:  带百分比文字的进度条
 *
 */
class UIProgress : LinearLayout {

    constructor(context: Context) : super(context) {
        // Inflated without attaching so it can be added below with explicit MATCH_PARENT width and
        // height.
        var inflate = LayoutInflater.from(context).inflate(R.layout.uiprogress, this, false)
        progressLabel = inflate.findViewById(R.id.uiprogress_txt) as AppCompatTextView
        progress = inflate.findViewById(R.id.uiprogress_bar) as ProgressBar
        progressLabel!!.setText("0%")
        progress!!.progress = 0
        this.addView(inflate,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Constructor used when inflating from XML; it repeats the same inflate-and-reset steps as the
     * one-argument constructor.
     */
    constructor(context: Context, attributeSet: AttributeSet): super(context,attributeSet){
        var inflate = LayoutInflater.from(context).inflate(R.layout.uiprogress, this, false)
        progressLabel = inflate.findViewById(R.id.uiprogress_txt) as AppCompatTextView
        progress = inflate.findViewById(R.id.uiprogress_bar) as ProgressBar
        progressLabel!!.setText("0%")
        progress!!.progress = 0
        this.addView(inflate,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Kotlin runs these null initializers before either constructor body, so the views assigned
     * there are kept.
     */
    var progressLabel: AppCompatTextView? = null;
    var progress: ProgressBar? = null;

    /**
     * The label shows the raw value, not a ratio of the bar's max, so 45 is shown as "45%".
     */
    fun setProgress(progress: Int){
        this.progress?.progress = progress
        this.progressLabel?.setText("$progress%")
    }
}
