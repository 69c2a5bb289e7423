/*
 * Shows AidPopBean labels as checkable text views. Each bean's checked flag is the source of
 * truth, so a recycled view is reset from the bean when it is bound. A tap flips the bean,
 * repaints the view at once, then reports the row position to the single listener set through
 * setOnItemClick. With no listener set, the toggle still happens and nothing is reported.
 */
package com.ty.safepolice.adapter.main

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ty.safepolice.R
import com.ty.safepolice.bean.AidPopBean
import com.ty.safepolice.view.CheckedTextView

/**
 * Preset labels of the first-aid popup; a tap toggles AidPopBean.checked and reports the position.
 */
class AidPopAdapter(val context: Context, val list: ArrayList<AidPopBean>) : RecyclerView.Adapter<AidPopAdapter.ViewHolder>() {

    private var lisenter: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.aid_pop_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.label.text = bean.name
        holder.label.isChecked = bean.checked
        // The click listener is replaced on every bind, so the bean and position it captures
        // belong to the row this holder currently shows.
        holder.label.setOnClickListener {
            bean.checked = !bean.checked
            holder.label.isChecked = bean.checked
            lisenter?.invoke(position)
        }
    }

    override fun getItemCount(): Int = list.size

    fun setOnItemClick(lisenter: (Int) -> Unit) {
        this.lisenter = lisenter
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: CheckedTextView = itemView.findViewById(R.id.aid_pop_item_label) as CheckedTextView

        /**
         * Backgrounds and colors are the same for every row, so they are set once when the holder
         * is created, not on each bind.
         */
        init {
            label.setCheckedBackground(R.drawable.lb_round)
            label.setNormalBackground(R.drawable.lg_round)
            label.setCheckedTextColor(context.resources.getColor(R.color.blue_bg))
            label.setNormalTextColor(context.resources.getColor(R.color.text_gray3))
        }
    }
}
