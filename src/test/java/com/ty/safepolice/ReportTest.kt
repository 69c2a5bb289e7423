/*
 * Robolectric tests of the photo report. Taking a photo opens CameraEditActivity, which settles on
 * the located address PLACE. Photos, a voice clip, a new address or a category can then be added
 * before the report is committed. shoot drives the camera screen's surface callbacks around the
 * take button. forResult runs a child screen built from the asked intent and hands its result back
 * to the parent. submit commits and returns the one case the server gained. Other tests cover
 * repeated writes of a ProgressRequestBody and the refusals for denied storage, an empty server
 * answer and a missing photo.
 */
package com.ty.safepolice

import android.Manifest
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ty.safepolice.base.ProgressRequestBody
import com.ty.safepolice.module.main.CameraEditActivity
import com.ty.safepolice.module.main.NewsDetailActivity
import com.ty.safepolice.module.main.RecordActivity
import okhttp3.RequestBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    /** Opens the camera's surface as the device does, takes the photo, and closes the surface. */
    private fun shoot(camera: Activity) {
        // Robolectric does not create the surface by itself. So every registered callback is told
        // surfaceCreated before the take button is tapped, and surfaceDestroyed after it.
        val holder = shadowOf(camera.findViewById<SurfaceView>(R.id.camera_report_surface)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        camera.tap(R.id.camera_report_take)
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
    }

    /** 速拍举报 from the home screen: the photo taken opens CameraEditActivity, which locates the user. */
    private fun edit(): CameraEditActivity {
        // Goes from home to the report tab's camera screen, shoots, and then follows to the
        // editor. It waits up to 5000 ms until the location text equals PLACE.
        home().tap(R.id.main_tab_jb)
        shoot(AppRun.follow()!!.get())
        return (AppRun.follow()!!.get() as CameraEditActivity).also { AppRun.settle(5000) { text(it, R.id.c_edit_now_location) == PLACE } }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps [button] on [parent], lets [work] act on the screen it opens for a result, and hands the result back. */
    private fun forResult(parent: Activity, button: Int, work: (Activity) -> Unit) {
        parent.tap(button)
        // The child is built from the very intent the parent asked with, so it sees the same
        // extras. receiveResult later matches that intent to the parent's request.
        val asked = shadowOf(parent).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val child = Robolectric.buildActivity(Class.forName(asked.component!!.className) as Class<Activity>, asked).setup().get()
        work(child)
        // The child must have finished itself, which is when its result code and intent are final.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(asked, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    private fun submit(edit: Activity): Any {
        // Counting the cases before the commit lets drop(before).single() pick out the new case.
        // single fails if none or more than one case was added.
        val before = serverCases().size
        edit.tap(R.id.c_edit_commit)
        // The editor finishing is the sign that the server accepted the report. The success toast
        // is checked only after that.
        AppRun.settle(5000) { edit.isFinishing }
        assertEquals("举报已提交，感谢您的参与", ShadowToast.getTextOfLatestToast())
        return serverCases().drop(before).single()
    }

    @Test
    fun photoOpensTheEditorWhichLocatesTheUserAndShowsThePhoto() {
        val edit = edit()
        assertEquals(PLACE, text(edit, R.id.c_edit_now_location))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.c_edit_add_del1).visibility)
        val slot = edit.findViewById<ImageView>(R.id.c_edit_add_image1)
        AppRun.settle(3000) { slot.drawable is BitmapDrawable }
        assertTrue(slot.drawable is BitmapDrawable)
    }

    @Test
    fun addressCanBeChangedByHand() {
        val edit = edit()
        // The typed address comes back as the address screen's result. It is then shown in the
        // editor and sent as the case's address.
        forResult(edit, R.id.c_edit_change_address) {
            it.findViewById<EditText>(R.id.change_address_edit).setText("北京市西城区金融街")
            it.tap(R.id.change_address_btn)
        }
        AppRun.settle(1000)
        assertEquals("北京市西城区金融街", text(edit, R.id.c_edit_now_location))
        assertEquals("北京市西城区金融街", submit(edit).field("address"))
    }

    @Test
    fun upToThreePhotosAreTakenAndRemoved() {
        val edit = edit()
        forResult(edit, R.id.c_edit_add_image2, ::shoot)
        forResult(edit, R.id.c_edit_add_image3, ::shoot)
        edit.tap(R.id.c_edit_add_del2)
        assertEquals(View.INVISIBLE, edit.findViewById<View>(R.id.c_edit_add_del2).visibility)
        assertEquals(listOf("1", "1"), (submit(edit).field("files") as List<*>).map { it!!.field("fileType") })
    }

    @Test
    fun voiceClipIsAttached() {
        val edit = edit()
        // The record button is enabled only after a settle. Recording and then finishing shows
        // record_playing, and back returns the clip to the editor.
        forResult(edit, R.id.c_edit_ly_btn) { record ->
            AppRun.settle(5000) { record.findViewById<View>(R.id.record_record_btn).isEnabled }
            record.tap(R.id.record_record_btn)
            record.tap(R.id.record_wancheng)
            AppRun.settle(5000) { record.findViewById<View>(R.id.record_playing).visibility == View.VISIBLE }
            record.onBackPressed()
        }
        assertTrue(text(edit, R.id.c_edit_ly_filename).matches(Regex("Myfun_\\d+\\.wav")))
        // The clip's name has the form Myfun_<digits>.wav. The files sent are one photo with
        // fileType "1" and one clip with fileType "2".
        assertEquals(listOf("1", "2"), (submit(edit).field("files") as List<*>).map { it!!.field("fileType") })
    }

    @Test
    fun reportWithTheChosenCategoryIsSubmitted() {
        val edit = edit()
        // Choosing c_edit_xf_rb gives label "2". reportSource is "1" for a report started from the
        // home screen.
        edit.tap(R.id.c_edit_xf_rb)
        edit.findViewById<EditText>(R.id.c_edit_jb_edit).setText("路口有人打架")
        val report = submit(edit)
        assertEquals(listOf("report", "2", "1", "路口有人打架", PLACE), listOf("kind", "label", "reportSource", "content", "address").map { report.field(it) })
    }

    @Test
    fun reportFromAWantedNoticeIsMarkedSource2() {
        val main = home()
        // Moves the pager to page 1 directly, which shows the wanted-notice list without selecting
        // a tab.
        main.findViewById<ViewPager>(R.id.main_tab_pager).currentItem = 1
        val list = main.findViewById<RecyclerView>(R.id.fragment_arrest_recycler)
        // An item count above 1 means at least one row besides the footer, and row 0 must also be
        // bound before it can be clicked.
        AppRun.settle(5000) { list.adapter!!.itemCount > 1 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val notice = AppRun.follow()!!.get() as NewsDetailActivity
        AppRun.settle(5000) { notice.findViewById<View>(R.id.news_detail_report).visibility == View.VISIBLE }
        notice.tap(R.id.news_detail_report)
        shoot(AppRun.follow()!!.get())
        val edit = AppRun.follow()!!.get().also { AppRun.settle(5000) { text(it, R.id.c_edit_now_location) == PLACE } }
        // A report started from a notice hides the category choice and is sent with reportSource
        // "2".
        assertEquals(View.GONE, edit.findViewById<View>(R.id.c_edit_radio_layout).visibility)
        assertEquals("2", submit(edit).field("reportSource"))
    }

    @Test
    fun anEmptyAnswerToTheReportIsANetworkFault() {
        val edit = edit()
        AppRun.emptyAnswers()
        // Clearing the toasts means the toast asserted below can only come from this commit.
        ShadowToast.reset()
        edit.tap(R.id.c_edit_commit)
        AppRun.settle(5000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("网络不给力，请检查设置后再试~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUploadWrittenAgainSendsEveryByteAgainCountedFromZero() {
        val seen = ArrayList<Long>()
        val body = ProgressRequestBody(RequestBody.create(null, ByteArray(20000))) { written, _, _ -> seen.add(written) }
        body.writeTo(Buffer())
        // Only the callbacks of the second write are kept.
        seen.clear()
        val again = Buffer()
        body.writeTo(again)
        assertEquals(20000L, again.size())
        assertEquals(20000L, seen.last())
    }

    @Test
    fun theVoiceRecorderNeedsStorageToo() {
        val edit = edit()
        // Storage is denied after the editor has opened, so only the recorder meets the refusal.
        RuntimeEnvironment.getApplication().let { shadowOf(it).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
        edit.tap(R.id.c_edit_ly_btn)
        val asked = shadowOf(edit).nextStartedActivityForResult.intent
        val record = AppRun.answer(Robolectric.buildActivity(RecordActivity::class.java, asked).setup().get())
        // record_cancel having no click listener is taken as the sign that the recorder did not go
        // on to set up its controls.
        assertFalse(record.findViewById<View>(R.id.record_cancel).hasOnClickListeners())
    }

    @Test
    fun reportWithoutPhotoIsRefused() {
        val edit = edit()
        // With photo 1 deleted, no photo is left. The commit is refused with a toast, checked at
        // once and without a settle.
        edit.tap(R.id.c_edit_add_del1)
        edit.tap(R.id.c_edit_commit)
        assertEquals("请选择上传照片", ShadowToast.getTextOfLatestToast())
    }
}
