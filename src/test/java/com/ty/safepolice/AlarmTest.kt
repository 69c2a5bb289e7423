/*
 * Robolectric tests of the alarm flow from the home screen. The alarm tab opens a countdown
 * screen, and the safety password can cancel it. Otherwise, after five seconds it opens the
 * calling screen, which records, uploads the alarm with the device's place, texts for help and
 * calls 110. Each test runs between AppRun.begin, which starts a fresh StubServer, grants every
 * requested permission and simulates a GPS fix, and AppRun.end, which fails the test on any
 * background crash. The helpers build on one another: home signs in, police taps the alarm tab,
 * and calling waits out the countdown and the first fix. Time moves by idling the main looper, so
 * the countdown and the 30-second recording pass at once.
 */
package com.ty.safepolice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.module.main.CallingActivity
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.view.ProgressDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The address the DevicePlace geocoder shadow answers for any coordinates, so the uploaded and
 * texted place can be compared with it.
 */
const val PLACE = DevicePlace.PLACE

/** The stand-in server's stored alarms and reports, newest last (read from its state). */
@Suppress("UNCHECKED_CAST")
fun serverCases(): List<Any> = AppRun.server.field("api")!!.field("cases") as List<Any>

/**
 * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
 * throws NoSuchFieldException.
 */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/** Signs in (safety level 100) and starts the app; answers the home screen once the profile is in. */
fun home(): MainTabActivity {
    // With safe = true, the safety password is set to 1234, which the keypad tests type.
    AppRun.signIn(safe = true)
    AppRun.launch(WelcomeActivity::class.java)
    // Peeking leaves the started intent queued, so follow below can take and build it.
    AppRun.settle(10000) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    // The cast fails if the welcome screen started anything else; the wait then lasts until the
    // stored token has restored the profile into MyApplication.loginData.
    return (AppRun.follow()!!.get() as MainTabActivity).also { AppRun.settle(5000) { MyApplication.loginData != null } }
}

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Answers the activity started by the tab, the countdown screen.
     */
    private fun police(): Activity { home().tap(R.id.main_tab_bj); return AppRun.follow()!!.get() }

    /**
     * Answers the calling screen once its userLocation equals PLACE, that is, once the simulated
     * fix has been geocoded.
     */
    private fun calling(): Activity {
        police()
        // Five seconds run the countdown out, so the calling screen gets started.
        idle(5)
        // the screen has its place from LocationService once the first fix is in
        return AppRun.follow()!!.get().also { c -> AppRun.settle(5000) { c.field("userLocation") == PLACE } }
    }

    /**
     * Runs every main-looper task due within the span and advances the clock; idle(0) runs only
     * what is already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Types [digits] on the safety-password keypad popup that [button] opens. */
    private fun keypad(activity: Activity, button: Int, digits: String) {
        // Clearing toasts lets the wait below tell this entry's answer from an earlier toast.
        ShadowToast.reset()
        activity.tap(button)
        val pad = shadowOf(app).latestPopupWindow.contentView
        val keys = listOf(R.id.cp_pop_zero, R.id.cp_pop_one, R.id.cp_pop_two, R.id.cp_pop_three, R.id.cp_pop_four,
            R.id.cp_pop_five, R.id.cp_pop_six, R.id.cp_pop_seven, R.id.cp_pop_eight, R.id.cp_pop_nine)
        // Each character minus '0' indexes the key list, so "1234" clicks keys 1, 2, 3 and 4; a
        // non-digit indexes outside 0..9 and throws.
        digits.forEach { pad.findViewById<View>(keys[it - '0']).performClick(); idle(0) }
        // A toast means refused or failed; finishing means accepted.
        AppRun.settle(5000) { ShadowToast.getTextOfLatestToast() != null || activity.isFinishing }
    }

    @Test
    fun countdownOpensCallingAfterFiveSeconds() {
        val police = police()
        // At four seconds the countdown is still running; one more second reaches five.
        idle(4)
        assertFalse(police.isFinishing)
        idle(1)
        assertTrue(police.isFinishing)
        assertEquals(CallingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun safetyPasswordCancelsTheAlarm() {
        val police = police()
        keypad(police, R.id.cp_safe_btn, "1234")
        assertTrue(police.isFinishing)
        // Idling past the five seconds shows that the cancelled countdown starts nothing.
        idle(6)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun wrongSafetyPasswordShowsTheServersMessage() {
        val police = police()
        keypad(police, R.id.cp_safe_btn, "4321")
        assertEquals("安全密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(police.isFinishing)
    }

    @Test
    fun anEmptyAnswerToTheSafetyPasswordIsANetworkFault() {
        val police = police()
        // From here the api property points at a server that answers with empty bodies.
        AppRun.emptyAnswers()
        keypad(police, R.id.cp_safe_btn, "1234")
        assertEquals("网络不给力，请检查设置后再试~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCountdownScreenClosedByTheSystemOpensNoCall() {
        home().tap(R.id.main_tab_bj)
        // The screen is closed after two of its five seconds, as the system would; the six seconds
        // after that cover what is left.
        AppRun.follow()!!.also { idle(2) }.pause().stop().destroy()
        idle(6)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutItsPermissionsTheCallingScreenCloses() {
        police()
        idle(5)
        // The denial comes after begin granted everything, and answer then reports each permission
        // as checkSelfPermission now gives it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val calling = AppRun.answer(AppRun.follow()!!.get())
        assertTrue(calling.isFinishing)
        assertEquals("请允许使用电话、短信、定位、录音和存储权限", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keypadCalls110() {
        val police = police()
        police.tap(R.id.cp_safe_btn)
        // The popup's warn key calls 110 at once, without waiting for the countdown.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.cp_pop_warn).performClick()
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:110", call.action to call.dataString)
    }

    @Test
    fun callingRecords30SecondsAndUploadsTheAlarmWithItsPlace() {
        calling()
        idle(30)
        // After 30 seconds of recording, real time lets the upload finish on OkHttp threads.
        AppRun.settle(5000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("报警信息已发送", ShadowToast.getTextOfLatestToast())
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress is ProgressDialog && !progress.isShowing)
        val alarm = serverCases().last()
        // The latitude comes back as the string "39.9087" from the fix in AppRun.begin, and 30
        // seconds of recording gives a duration of 30000.
        assertEquals(listOf("alarm", PLACE, "39.9087", 30000), listOf("kind", "address", "latitude", "duration").map { alarm.field(it) })
        assertEquals(1, (alarm.field("files") as List<*>).size)
    }

    @Test
    fun callingSendsTheSmsTo12110() {
        calling().tap(R.id.calling_sms_btn)
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("12110", sms.destinationAddress)
        // The name and mobile come from signIn, followed by a minute-precision time and PLACE; the
        // text is the assertion message, so a mismatch shows the SMS that was sent.
        assertTrue(sms.text, sms.text.matches(Regex("【求助】本人（李四-13800000001）于时间\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d在${PLACE}遇到危险，请求帮助!")))
    }

    @Test
    fun callingCalls110() {
        calling().tap(R.id.calling_phone_btn)
        assertEquals("tel:110", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun safetyPasswordEndsTheAlarm() {
        val calling = calling()
        keypad(calling, R.id.calling_safe_btn, "1234")
        assertTrue(calling.isFinishing)
    }
}
