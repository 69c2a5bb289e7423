/*
 * Pages over views that already exist. Each page's key object is its view, so isViewFromObject
 * compares by identity, and destroyItem detaches the view at that position without destroying it.
 * A view can have only one parent, so one list entry cannot back two pages.
 */
package com.ty.safepolice.adapter.mine

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * Pages of a help book chapter, one view each.
 */
class HelpBookDetailAdapter(val list: ArrayList<View>) : PagerAdapter() {

    override fun getCount(): Int = list.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(list[position])
        return list[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(list[position])
    }
}
