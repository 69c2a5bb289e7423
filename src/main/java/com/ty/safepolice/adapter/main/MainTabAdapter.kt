package com.ty.safepolice.adapter.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

/**
 * Home pages: 新鲜事, 通缉令, 普法宣传.
 */
class MainTabAdapter(fm: FragmentManager, val fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    private val titles = arrayOf("新鲜事", "通缉令", "普法宣传")

    override fun getItem(position: Int): Fragment = fragments[position]

    // After the activity is recreated the pager reuses the restored fragments: keep the list pointing at them
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
