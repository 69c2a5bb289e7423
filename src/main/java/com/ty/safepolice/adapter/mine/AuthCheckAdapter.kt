/*
 * Feeds the given fragments to a pager and titles page i with titles[i]. The list must hold the
 * three steps in the order of the title array.
 */
package com.ty.safepolice.adapter.mine

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Identity check steps: 实名认证, 人脸识别, 提交成功.
 */
class AuthCheckAdapter(fm: FragmentManager, val fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    private val titles = arrayOf("实名认证", "人脸识别", "提交成功")

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
