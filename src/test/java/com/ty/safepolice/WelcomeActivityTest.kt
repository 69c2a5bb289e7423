/*
 * Robolectric tests of starting from WelcomeActivity. The main screen it leads to shows three
 * named news tabs backed by three pager pages. A signed-in start also launches AppService, which
 * reports the device position to the server.
 */
package com.ty.safepolice

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.service.AppService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    @Test
    fun signedInStartReportsTheDevicePositionThroughAppService() {
        AppRun.signIn()
        AppRun.launch(WelcomeActivity::class.java)
        AppRun.settle(2000)
        AppRun.follow()
        AppRun.settle(2000) { MyApplication.loginData != null }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AppService::class.java.name, started.component!!.className)
        // Robolectric records a started service without running it, so the test builds it and
        // calls startCommand by hand.
        Robolectric.buildService(AppService::class.java, started).create().startCommand(0, 1)
        @Suppress("UNCHECKED_CAST")
        val me = (AppRun.server.field("api")!!.field("users") as Map<String, Any>)["13800000001"]!!
        // Its latitude changes from empty once the service has reported the position.
        AppRun.settle(3000) { me.field("latitude") != "" }
        assertEquals("39.9087", me.field("latitude"))
    }
}
