package com.ty.safepolice

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.ty.safepolice.module.main.MainTabActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    @Test
    fun launchReachesMainTabWithItsThreeNewsTabs() {
        AppRun.launch(WelcomeActivity::class.java)
        AppRun.settle(2000)
        val main = AppRun.follow()!!.get() as MainTabActivity
        AppRun.settle(1000)
        val tabs = main.findViewById<TabLayout>(R.id.main_tab_layout)
        assertEquals(listOf("新鲜事", "通缉令", "普法宣传"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(3, main.findViewById<ViewPager>(R.id.main_tab_pager).adapter!!.count)
    }
}
