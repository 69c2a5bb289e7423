/*
 * Creates one GuardCardFragment per card bean and stores it back on the bean, so other code can
 * reach a card's page through its bean.
 */
package com.ty.safepolice.adapter.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import com.ty.safepolice.bean.GuardCardItemBean
import com.ty.safepolice.fragment.main.GuardCardFragment

/**
 * 守护卡片：每张卡片一个 GuardCardFragment，并存入 bean.fragment 供 GuardActivity 调用
 */
class GuardCardAdapter(fm: FragmentManager, private val dataList: ArrayList<GuardCardItemBean>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val fragment = GuardCardFragment.newInstance(dataList[position])
        // fragment is lateinit, so reading bean.fragment before getItem has run for that position
        // throws.
        dataList[position].fragment = fragment
        return fragment
    }

    override fun getCount(): Int = dataList.size

    //列表整体刷新后重建所有卡片
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
}
