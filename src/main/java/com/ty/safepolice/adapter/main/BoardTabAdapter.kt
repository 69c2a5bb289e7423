/*
 * Serves the given fragments to a pager and names page i with titles[i]. The fragment list must
 * therefore follow the order of the two titles.
 */
package com.ty.safepolice.adapter.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Help board pages: 发送求助, 接收求助.
 */
class BoardTabAdapter(fm: FragmentManager, val fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    private val titles = arrayOf("发送求助", "接收求助")

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
