/*
 * Robolectric tests of the first-aid record screen opened from the home navigation. One test fills
 * in blood type, allergy and medical history through a picker screen and two popups, then saves.
 * The other saves a record on the server first and checks that the popups restore it. The result
 * of each test is read back from the server through passport/search.json, independent of the app's
 * own display.
 */
package com.ty.safepolice

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.google.gson.JsonObject
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.view.CheckedTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstAidTest {
    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    /** Opens the allergy or medical-history popup; answers its content. */
    private fun popup(aid: Activity, id: Int): View {
        // Without the short settle, latestPopupWindow could still be empty or an older popup.
        SafetySteps.tap(aid, id)
        AppRun.settle(200)
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    }

    /**
     * getChildAt counts only laid-out rows, so i must be a row the popup has drawn.
     */
    private fun label(pop: View, i: Int) =
        pop.findViewById<RecyclerView>(R.id.aid_pop_recycler).getChildAt(i).findViewById<CheckedTextView>(R.id.aid_pop_item_label)

    private fun user(token: String): JsonObject =
        AppRun.api("passport/search.json", "token" to token).getAsJsonObject("data").getAsJsonObject("user")

    @Test
    fun theRecordIsFilledInAndSaved() {
        val token = AppRun.signIn()
        // signIn without safe sets no safety items, so this record is the only one scored.
        val aid = SafetySteps.open(SafetySteps.home().get(), R.id.main_nav_jjda).get()
        // The phone number is filled in from the signed-in user's mobile.
        assertEquals("13800000001", SafetySteps.text(aid, R.id.first_aid_phone))
        val blood = SafetySteps.open(aid, R.id.first_aid_blood).get()
        assertEquals("血型", blood.intent.getStringExtra("headName"))
        // Position 2 is the third row, which the saved bloodType later shows as AB型.
        blood.findViewById<ListView>(R.id.change_type_list).performItemClick(null, 2, 2)
        // Robolectric does not route results between built activities, so the picker's result is
        // handed to the record screen by hand.
        shadowOf(aid).receiveResult(blood.intent, shadowOf(blood).resultCode, shadowOf(blood).resultIntent)
        var pop = popup(aid, R.id.first_aid_allergy)
        // Label 0 becomes the first allergy part, and the edit text adds a second part.
        label(pop, 0).performClick()
        pop.findViewById<EditText>(R.id.aid_pop_edit).setText("花粉")
        pop.findViewById<View>(R.id.aid_pop_commit).performClick()
        pop = popup(aid, R.id.first_aid_medical)
        pop.findViewById<View>(R.id.aid_pop_label1).performClick()
        pop.findViewById<View>(R.id.aid_pop_commit).performClick()
        AppRun.settle(100)
        // The screen joins the parts with " | ", while the saved value joins them with "_", as
        // checked below.
        assertEquals("头孢过敏 | 花粉", SafetySteps.text(aid, R.id.first_aid_allergy_txt))
        SafetySteps.type(aid, R.id.first_aid_height, "175")
        SafetySteps.tap(aid, R.id.first_aid_save)
        // Saving with a height but no weight is refused locally, with a toast.
        assertEquals("请填写您的体重", SafetySteps.toast())
        SafetySteps.type(aid, R.id.first_aid_weight, "65")
        SafetySteps.tap(aid, R.id.first_aid_save)
        AppRun.settle { aid.isFinishing }
        // The first-aid record alone counts 25 of the safety score.
        assertEquals(25, MyApplication.loginData.grade.score)
        val user = user(token)
        assertEquals(listOf("AB型", "头孢过敏_花粉", "我很健康，身体棒棒"),
            listOf("bloodType", "allergyReaction", "medicalHistory").map { user[it].asString })
    }

    @Test
    fun aSavedRecordOpensAsItWasSaved() {
        val token = AppRun.signIn()
        // Values are saved as "_"-joined parts: a label first, then free text or a second label.
        AppRun.api("user/saveUserInfo.json", "token" to token, "stature" to "175", "weight" to "65",
            "allergyReaction" to "青霉素过敏_花粉", "medicalHistory" to "我很健康，身体棒棒_近视")
        val aid = SafetySteps.open(SafetySteps.home().get(), R.id.main_nav_jjda).get()
        var pop = popup(aid, R.id.first_aid_allergy)
        // The saved "青霉素过敏" part checks label 1, and the free-text part goes back into the edit
        // box.
        assertTrue(label(pop, 1).isChecked)
        assertEquals("花粉", pop.findViewById<EditText>(R.id.aid_pop_edit).text.toString())
        pop.findViewById<View>(R.id.aid_pop_commit).performClick()
        pop = popup(aid, R.id.first_aid_medical)
        assertTrue(pop.findViewById<CheckedTextView>(R.id.aid_pop_label1).isChecked)
        pop.findViewById<View>(R.id.aid_pop_commit).performClick()
        AppRun.settle(100)
        SafetySteps.tap(aid, R.id.first_aid_save)
        AppRun.settle { aid.isFinishing }
        // Committing both popups unchanged and saving leaves the server's values as they were.
        assertEquals(listOf("青霉素过敏_花粉", "我很健康，身体棒棒_近视"),
            listOf("allergyReaction", "medicalHistory").map { user(token)[it].asString })
    }
}
