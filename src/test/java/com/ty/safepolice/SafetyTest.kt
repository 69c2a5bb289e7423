/*
 * Robolectric tests of the safety level, the safety password, emergency contacts, the real-name
 * check, login after a rejected token and the user manual. Server state is prepared through
 * AppRun.signIn and AppRun.api before the home screen loads. SafetySteps holds the shared user
 * steps: home starts from WelcomeActivity and waits for the restored profile, open taps a view and
 * follows the screen it starts, and reLogin plants a token the server rejects. Inside SafetyTest,
 * the two content providers answer the phone book and gallery queries. photo answers the camera
 * and crop requests by writing the crop output file, and realNameCheck reaches the real-name
 * screen through the safety level screen.
 */
package com.ty.safepolice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.module.login.AuthenticationActivity
import com.ty.safepolice.module.login.LoginActivity
import com.ty.safepolice.module.main.AffirmSafePassActivity
import com.ty.safepolice.module.main.BoardActivity
import com.ty.safepolice.module.main.CallPoliceActivity
import com.ty.safepolice.module.main.CameraReportActivity
import com.ty.safepolice.module.main.ContactsActivity
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.module.main.SafeClazzActivity
import com.ty.safepolice.module.main.SafePassWordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** SafetySteps of the safety, first-aid and message tests, as a user takes them. */
object SafetySteps {
    /** The app from its start, the stored user's profile restored: the home screen. */
    fun home(): ActivityController<MainTabActivity> {
        AppRun.launch(WelcomeActivity::class.java)
        // Waits up to 8000 ms for the welcome screen to ask for its next activity. peek leaves
        // that intent queued for follow.
        AppRun.settle(8000) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        @Suppress("UNCHECKED_CAST") val main = AppRun.follow() as ActivityController<MainTabActivity>
        // A non-null loginData shows that the stored user's profile has been loaded, which screens
        // such as the safety level read.
        AppRun.settle { MyApplication.loginData != null }
        return main
    }

    /** Taps [id] on [a] and builds the screen it opens. */
    fun open(a: Activity, id: Int) = tap(a, id).let { AppRun.follow()!!.also { AppRun.settle(200) } }

    /** A stored token the server rejects: the start clears it, Welcome says why, then opens the login. */
    fun reLogin(): LoginActivity {
        // The token stored under uid is one the server does not know.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).uid = "unknown-token"
        AppRun.launch(WelcomeActivity::class.java)
        AppRun.settle(2000)
        // The start of the app passes through several screens in turn. Each follow moves to the
        // next one, and only the last is expected to be LoginActivity.
        AppRun.follow()
        // An empty uid shows that the start has cleared the rejected token.
        AppRun.settle(3000) { PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).uid.isEmpty() }
        AppRun.follow()
        AppRun.settle(2000)
        return AppRun.follow()!!.get() as LoginActivity
    }

    fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call reports the next
     * start and returns null when none is left.
     */
    fun started(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
}

@RunWith(RobolectricTestRunner::class)
class SafetyTest {
    /** The phone book: one contact. */
    class PhoneBook : ContentProvider() {
        /**
         * The cursor takes the columns the caller asked for, but every row holds three values.
         * MatrixCursor.addRow throws unless the query asks for exactly three columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("王五", "wang wu", "139-0000-0007")) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A gallery whose picture is only in the cloud: a row with a name, no file path. */
    class CloudPhotos : ContentProvider() {
        /**
         * Whatever columns are asked for, the cursor has only _display_name. So any other column,
         * such as a file path, has index -1.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("cloud.jpg")) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    /** The camera app, then the crop app, answer PictureUtil's requests with a photo. */
    private fun photo(a: Activity, content: String) {
        // The camera request is answered with RESULT_OK and no data. The crop request that follows
        // has its EXTRA_OUTPUT file filled with content before RESULT_OK, so the app reads that
        // text as the picture.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeText(content)
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null)
    }

    @Test
    fun belowFullSafetyLevelTheAlarmLeadsToTheSafetyLevel() {
        AppRun.signIn()
        val main = SafetySteps.home().get()
        assertEquals("安全等级：低，请完善", SafetySteps.text(main, R.id.main_safe_clazz))
        SafetySteps.tap(main, R.id.main_tab_bj)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.warn_dialog_confirm).performClick()
        val clazz = AppRun.follow()!!.get() as SafeClazzActivity
        AppRun.settle(1000)
        assertEquals("0分", SafetySteps.text(clazz, R.id.safe_clazz_score))
        assertEquals("未完成", SafetySteps.text(clazz, R.id.safe_clazz_smrz_status))
    }

    @Test
    fun settingTheLastItemRaisesTheLevelTo100AndUnlocksAlarmReportAndHelp() {
        val token = AppRun.signIn()
        AppRun.api("user/addContact.json", "token" to token, "name" to "张三", "mobile" to "13900000009")
        AppRun.api("user/saveUserInfo.json", "token" to token, "stature" to "175", "weight" to "65")
        AppRun.api("user/realNameAuth.json", "token" to token, "name" to "李四", "idNumber" to "110101199001011234",
            files = mapOf("idCard" to "card", "face" to "face"))
        val home = SafetySteps.home()
        assertEquals("安全等级：中，请完善", SafetySteps.text(home.get(), R.id.main_safe_clazz))
        val pass = SafetySteps.open(home.get(), R.id.main_nav_aqmm).get() as SafePassWordActivity
        // A confirmation that differs by one digit is refused with a toast, and the screen stays
        // open.
        SafetySteps.type(pass, R.id.safe_pass_edit, "1234")
        SafetySteps.type(pass, R.id.safe_pass_edit2, "1243")
        SafetySteps.tap(pass, R.id.safe_pass_btn)
        assertEquals("两次输入的密码不一致", SafetySteps.toast())
        SafetySteps.type(pass, R.id.safe_pass_edit2, "1234")
        SafetySteps.tap(pass, R.id.safe_pass_btn)
        AppRun.settle { pass.isFinishing }
        // Pausing and resuming the home screen makes it read the new level.
        val main = home.pause().resume().get()
        assertEquals("安全等级：高", SafetySteps.text(main, R.id.main_safe_clazz))
        SafetySteps.tap(main, R.id.main_tab_bj)
        assertEquals(CallPoliceActivity::class.java.name, SafetySteps.started())
        SafetySteps.tap(main, R.id.main_tab_jb)
        assertEquals(CameraReportActivity::class.java.name, SafetySteps.started())
        SafetySteps.tap(main, R.id.main_tab_qz)
        assertEquals(BoardActivity::class.java.name, SafetySteps.started())
    }

    @Test
    fun changingTheSafetyPasswordNeedsTheOldOne() {
        val token = AppRun.signIn()
        AppRun.api("user/saveSecurityPassword.json", "token" to token, "password" to "1234")
        val affirm = SafetySteps.open(SafetySteps.home().get(), R.id.main_nav_aqmm).get() as AffirmSafePassActivity
        SafetySteps.type(affirm, R.id.affirm_safe_pass_edit, "4321")
        SafetySteps.tap(affirm, R.id.affirm_safe_pass_btn)
        AppRun.settle { SafetySteps.toast() == "安全密码错误" }
        assertEquals("安全密码错误", SafetySteps.toast())
        SafetySteps.type(affirm, R.id.affirm_safe_pass_edit, "1234")
        SafetySteps.tap(affirm, R.id.affirm_safe_pass_btn)
        AppRun.settle { affirm.isFinishing }
        val pass = AppRun.follow()!!.get() as SafePassWordActivity
        SafetySteps.type(pass, R.id.safe_pass_edit, "5678")
        SafetySteps.type(pass, R.id.safe_pass_edit2, "5678")
        SafetySteps.tap(pass, R.id.safe_pass_btn)
        AppRun.settle { pass.isFinishing }
        assertEquals(200, AppRun.api("user/validateSecurityPassword.json", "token" to token, "password" to "5678")["code"].asInt)
    }

    @Test
    fun anEmergencyContactFromThePhoneBookIsAddedAndListed() {
        // The provider is registered under the contacts authority, so the app's phone book query
        // reaches PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        AppRun.signIn()
        val main = SafetySteps.home().get()
        val add = SafetySteps.open(main, R.id.main_nav_jjlxr).get()
        val txl = SafetySteps.open(add, R.id.add_contact_txl).get()
        txl.findViewById<ListView>(R.id.txl_list_view).performItemClick(null, 0, 0)
        // The phone book screen's result is handed to the add screen by hand. The dashes of
        // "139-0000-0007" are gone in the field.
        shadowOf(add).receiveResult(txl.intent, shadowOf(txl).resultCode, shadowOf(txl).resultIntent)
        assertEquals("13900000007", SafetySteps.text(add, R.id.add_contact_phone))
        SafetySteps.tap(add, R.id.add_contact_save)
        AppRun.settle { add.isFinishing }
        val contacts = SafetySteps.open(main, R.id.main_nav_jjlxr).get() as ContactsActivity
        // Each list item is the name, four spaces and then the phone number.
        assertEquals("王五    13900000007", contacts.findViewById<ListView>(R.id.contacts_list).adapter.getItem(0))
    }

    @Test
    fun realNameCheckTakesTheIdCardThenTheFace() {
        val auth = realNameCheck().get() as AuthenticationActivity
        val token = PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).uid
        SafetySteps.tap(auth, R.id.auth_one_camera)
        photo(auth, "card")
        SafetySteps.type(auth, R.id.auth_one_name, "李四")
        // An ID number of 17 digits is refused with a toast. The next step needs 18 digits.
        SafetySteps.type(auth, R.id.auth_one_id_number, "11010119900101123")
        SafetySteps.tap(auth, R.id.auth_one_next)
        assertEquals("请输入正确的18位身份证号", SafetySteps.toast())
        SafetySteps.type(auth, R.id.auth_one_id_number, "110101199001011234")
        SafetySteps.tap(auth, R.id.auth_one_next)
        photo(auth, "face")
        // Page index 2 is the real-name screen's finish page, reached only after the face photo.
        AppRun.settle { auth.viewPager.currentItem == 2 }
        SafetySteps.tap(auth, R.id.auth_three_finish)
        AppRun.settle { auth.isFinishing }
        // The server's user record must now be marked real-name with the typed name.
        val user = AppRun.api("passport/search.json", "token" to token).getAsJsonObject("data").getAsJsonObject("user")
        assertTrue(user["realName"].asBoolean)
        assertEquals("李四", user["name"].asString)
    }

    private fun realNameCheck(): ActivityController<*> {
        // The real-name screen is opened only with external storage reported mounted and a DCIM
        // folder present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()
        AppRun.signIn()
        // Goes from home to the safety level screen and from there to the real-name entry.
        return SafetySteps.open(SafetySteps.open(SafetySteps.home().get(), R.id.main_safe_clazz).get(), R.id.safe_clazz_smrz)
    }

    @Test
    fun theRealNameCheckNeedsTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val auth = AppRun.answer(realNameCheck().get() as AuthenticationActivity)
        // With the camera denied, the pager never gets an adapter.
        assertNull(auth.viewPager.adapter)
    }

    @Test
    fun aPictureWithoutAFileIsRefusedAndAPhotoAfterARestartIsDropped() {
        Robolectric.setupContentProvider(CloudPhotos::class.java, "media")
        val check = realNameCheck()
        SafetySteps.tap(check.get(), R.id.auth_one_pick)
        val pick = shadowOf(check.get()).nextStartedActivityForResult.intent
        // The picked row has a name but no file path, so the app shows the retry toast instead of
        // using the picture.
        shadowOf(check.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        assertEquals("获取照片失败，请重试", SafetySteps.toast())
        val auth = check.recreate().get() // the system rebuilt the screen while the camera app was in front
        // Drains every start-for-result the recreated screen queued, so the final check sees only
        // what follows the result.
        while (shadowOf(auth).nextStartedActivityForResult != null) continue
        // A result with request code 1001 reaches the new instance after the restart. It must
        // start no further activity.
        shadowOf(auth).callOnActivityResult(1001, Activity.RESULT_OK, null)
        assertNull(shadowOf(auth).nextStartedActivityForResult)
    }

    @Test
    fun afterLoginTheRealNameCheckCanBeSkippedToTheHomeScreen() {
        val login = SafetySteps.reLogin()
        SafetySteps.type(login, R.id.login_phone, "13800000002")
        // The login code is taken from the server's sendCode answer.
        SafetySteps.type(login, R.id.login_code, AppRun.api("passport/sendCode.json", "mobile" to "13800000002")["data"].asString)
        SafetySteps.tap(login, R.id.login_btn)
        AppRun.settle { MyApplication.loginData != null }
        AppRun.settle(300)
        // After login, the app goes on to the real-name check. Skipping it from the menu must
        // start the home screen and finish both the real-name and login screens.
        val auth = AppRun.follow()!!.get() as AuthenticationActivity
        shadowOf(auth).clickMenuItem(R.id.auth_menu_skip)
        assertEquals(MainTabActivity::class.java.name, SafetySteps.started())
        assertTrue(auth.isFinishing && login.isFinishing)
    }

    @Test
    fun theUserManualPagesMoveTheIndicator() {
        AppRun.signIn()
        val manual = SafetySteps.open(SafetySteps.home().get(), R.id.main_nav_help).get()
        val detail = SafetySteps.open(manual, R.id.help_book_report).get() as AppCompatActivity
        assertEquals("速拍举报", detail.supportActionBar!!.title)
        val pager = detail.findViewById<ViewPager>(R.id.help_book_detail_pager)
        // The report help detail has 3 pages.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 1
        AppRun.settle(100)
        // Moving to page 1 sets the indicator image from R.mipmap.xh_xxx_xx.
        assertEquals(R.mipmap.xh_xxx_xx, shadowOf(detail.findViewById<ImageView>(R.id.help_book_detail_flag).drawable).createdFromResId)
    }
}
