/*
 * Robolectric tests of account flows through the real activities: restoring or rejecting a stored
 * token, SMS login from the drawer and logout. They also cover settings actions, rebinding the
 * phone number and back-key handling. Each test runs between AppRun.begin and AppRun.end. Private
 * helpers reach the home screen, the drawer header views, the latest SMS code and the settings
 * screen. Steps whose outcome is not immediate wait on a condition with AppRun.settle, and
 * AppRun.follow is used to get the activity a click opened.
 */
package com.ty.safepolice

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.module.login.LoginActivity
import com.ty.safepolice.module.main.AboutMineActivity
import com.ty.safepolice.module.main.AccountManageActivity
import com.ty.safepolice.module.main.BindingNewPhoneActivity
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.module.main.SystemSettingActivity
import com.umeng.message.PushAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Robolectric's application, used for PreferenceStore, PushAgent and the shadow queue of
     * started activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    /** The home screen, once the stored token (if any) has been looked up and the news have come. */
    private fun home(): ActivityController<MainTabActivity> {
        val main = AppRun.launch(MainTabActivity::class.java)
        val phone = drawerItem(main.get(), R.id.main_user_phone)
        // Either no uid is stored or the phone label has text, and the news list holds more than
        // one item; the safe calls count a missing recycler or adapter as zero items.
        AppRun.settle { (PreferenceStore.getInstance(app).uid.isEmpty() || phone.text.isNotEmpty()) &&
            (main.get().findViewById<RecyclerView?>(R.id.fragment_news_recycler)?.adapter?.itemCount ?: 0) > 1 }
        return main
    }

    /**
     * Header view 0 of the navigation drawer holds every view these tests look up by id there.
     */
    private fun drawerItem(main: Activity, id: Int): TextView =
        (main.findViewById(R.id.nav_view) as NavigationView).getHeaderView(0).findViewById(id) as TextView

    /** The code the server sent, as the app logged its answer (a stand-in has no SMS). */
    private fun smsCode(): String {
        // Latest JSON log entry containing the code-sent message; the lambda is reused so the wait
        // and the parse read the same lookup.
        val sent = { ShadowLog.getLogsForTag("JSON").lastOrNull { it.msg.contains("验证码已发送") } }
        AppRun.settle { sent() != null }
        // The code is read from the data field of that logged JSON answer.
        return JsonParser.parseString(sent()!!.msg).asJsonObject["data"].asString
    }

    /** Answers the app's permission request as the system does when all are granted. */
    private fun <T : Activity> granted(c: ActivityController<T>): T {
        // Takes the permission request off Robolectric's started-activity queue, so later lookups
        // see the next screen.
        shadowOf(app).nextStartedActivity
        return AppRun.answer(c.get())
    }

    private fun settings(): SystemSettingActivity {
        AppRun.signIn("13800000011")
        drawerItem(home().get(), R.id.main_nav_xtsz).performClick()
        // follow returns an untyped controller, so the cast to the settings controller is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        return granted(AppRun.follow() as ActivityController<SystemSettingActivity>)
    }

    private fun type(a: Activity, id: Int, text: String) = (a.findViewById(id) as TextView).setText(text)

    @Test
    fun rejectedStoredTokenClearsSessionAndWelcomeSaysWhyThenOpensLogin() {
        val login = SafetySteps.reLogin()
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(MyApplication.loginData)
        assertEquals("login", login.intent.getStringExtra("act"))
    }

    @Test
    fun storedTokenRestoresProfileIntoDrawer() {
        AppRun.signIn("13800000012", safe = true)
        val main = home().get()
        // The drawer masks the middle four digits of the signed-in number.
        assertEquals("138****0012", drawerItem(main, R.id.main_user_phone).text.toString())
        assertEquals("安全等级：高", drawerItem(main, R.id.main_safe_clazz).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_tab_tx).visibility)
        // The menu icon is checked by the resource id it was created from.
        assertEquals(R.mipmap.xiaoxi_wu, shadowOf(main.menuT!!.icon).createdFromResId)
    }

    @Test
    fun loginWithSmsCodeFromDrawerThenGoesOnToPendingAction() {
        val main = home()
        // Not signed in, the settings item opens login first; after login the main screen goes on
        // to settings.
        drawerItem(main.get(), R.id.main_nav_xtsz).performClick()
        val login = AppRun.follow()!!.get() as LoginActivity
        // Ten digits: the code button refuses it with a toast.
        type(login, R.id.login_phone, "1380000001")
        login.findViewById<View>(R.id.login_code_btn).performClick()
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast())
        type(login, R.id.login_phone, "13800000013")
        login.findViewById<View>(R.id.login_code_btn).performClick()
        type(login, R.id.login_code, smsCode())
        login.findViewById<View>(R.id.login_btn).performClick()
        AppRun.settle { login.isFinishing }
        // Pausing and resuming lets the main screen act on the finished login and open the pending
        // settings screen.
        main.pause().resume()
        assertTrue(AppRun.follow()!!.get() is SystemSettingActivity)
        // Login also sets the push alias to the stored uid.
        assertEquals(PreferenceStore.getInstance(app).uid, PushAgent.getInstance(app).alias)
        assertEquals("138****0013", drawerItem(main.get(), R.id.main_user_phone).text.toString())
        assertEquals("安全等级：低，请完善", drawerItem(main.get(), R.id.main_safe_clazz).text.toString())
    }

    @Test
    fun logoutFromDrawerClearsSessionAndOpensWelcome() {
        AppRun.signIn("13800000014")
        val main = home().get()
        drawerItem(main, R.id.main_nav_exit).performClick()
        assertTrue(main.isFinishing)
        assertEquals("", PreferenceStore.getInstance(app).uid)
        assertNull(MyApplication.loginData)
        // Logout also clears the push alias.
        assertNull(PushAgent.getInstance(app).alias)
        assertTrue(AppRun.follow()!!.get() is WelcomeActivity)
    }

    @Test
    fun rejectedTokenOnAScreenShowsLoginConflictDialog() {
        val screen = settings()
        // Replacing the stored uid makes the next request come back rejected as a login conflict.
        PreferenceStore.getInstance(app).uid = "replaced-token"  // e.g. signed in on another device
        screen.findViewById<View>(R.id.system_set_notify).performClick()
        // Confirms the WarnDialog that the notify item opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.warn_dialog_confirm).performClick()
        AppRun.settle { ShadowDialog.getLatestDialog() is android.support.v7.app.AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // Accepting the conflict dialog clears the uid and starts the main screen with act=main.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.settle(100)
        assertEquals("", PreferenceStore.getInstance(app).uid)
        assertEquals("main", shadowOf(app).nextStartedActivity.getStringExtra("act"))
    }

    @Test
    fun pushCanBeSwitchedOffInSystemSettings() {
        val screen = settings()
        screen.findViewById<View>(R.id.system_set_notify).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.warn_dialog_confirm).performClick()
        // Waits until the answer has turned the stored push status off.
        AppRun.settle { !MyApplication.loginData.user.newsPushStatus }
        assertEquals("已关闭消息推送", ShadowToast.getTextOfLatestToast())
        assertFalse(PushAgent.getInstance(app).isEnabled)
    }

    @Test
    fun shareThroughUmeng() {
        val screen = settings()
        screen.findViewById<View>(R.id.system_set_share).performClick()
        val popup = shadowOf(app).latestPopupWindow
        // Tapping share_wx must close both the popup and the latest dialog.
        popup.contentView.findViewById<View>(R.id.share_wx).performClick()
        AppRun.settle(500)
        assertFalse(popup.isShowing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aboutShowsVersion() {
        settings().findViewById<View>(R.id.system_set_about).performClick()
        val about = AppRun.follow()!!.get() as AboutMineActivity
        assertEquals("版本号：" + app.packageManager.getPackageInfo(app.packageName, 0).versionName,
            (about.findViewById(R.id.about_version) as TextView).text.toString())
    }

    @Test
    fun settingsWorkWithoutTheStoragePermission() {
        // Storage permission is refused, yet the about screen still opens.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        settings().findViewById<View>(R.id.system_set_about).performClick()
        assertEquals(AboutMineActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun bindNewPhoneRefusesARegisteredNumberThenBinds() {
        AppRun.signIn("13800000015")
        settings().findViewById<View>(R.id.system_set_manager).performClick()
        val manage = AppRun.follow()!!.get() as AccountManageActivity
        manage.findViewById<View>(R.id.account_change_phone).performClick()
        val bind = AppRun.follow()!!.get() as BindingNewPhoneActivity
        // The signed-in number is already registered, so the code button is refused.
        type(bind, R.id.binding_new_phone, "13800000015")
        bind.findViewById<View>(R.id.binding_new_code_btn).performClick()
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast())
        // A free number gets a code, and binding changes the stored user's mobile.
        type(bind, R.id.binding_new_phone, "13800000016")
        bind.findViewById<View>(R.id.binding_new_code_btn).performClick()
        type(bind, R.id.binding_new_code, smsCode())
        bind.findViewById<View>(R.id.binding_new_btn).performClick()
        AppRun.settle { bind.isFinishing }
        assertEquals("手机号已更换", ShadowToast.getTextOfLatestToast())
        assertEquals("13800000016", MyApplication.loginData.user.mobile)
    }

    @Test
    fun backClosesOpenDrawerFirstThenTwiceLeaves() {
        val main = home().get()
        val drawer = main.findViewById(R.id.drawer_layout) as DrawerLayout
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Each settle step draws the decor view onto a 1x1 canvas so the drawer's animation
        // advances, until the drawer's open state matches.
        val frames = { open: Boolean -> AppRun.settle(5000) { main.window.decorView.draw(canvas); drawer.isDrawerOpen(Gravity.START) == open } }
        main.findViewById<View>(R.id.main_tool_cd).performClick()
        frames(true)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // A full key press: down then up.
        fun back() { main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        // With the drawer open, back only closes it.
        back()
        frames(false)
        assertFalse(drawer.isDrawerOpen(Gravity.START) || main.isFinishing)
        // The next back only shows the exit prompt; a third one finishes the activity.
        back()
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        back()
        assertTrue(main.isFinishing)
    }
}
