/*
 * Drives the help board end to end under Robolectric. Each test signs in through AppRun, walks the
 * real screens by clicking views and following the activities they start, then checks both the UI
 * and what the server API reports afterwards. The helpers build on one another: board() reaches
 * BoardActivity, sendHelp() and recorder() start from it, and publish() and history() call the API
 * directly to seed or read requests as other users. Every MediaPlayer the app creates is kept in
 * players, so tests can inspect the shadow's data source, position and state. Asynchronous steps
 * are followed by AppRun.settle with a condition before anything is asserted.
 */
package com.ty.safepolice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.module.main.BoardActivity
import com.ty.safepolice.module.main.ChangeBloodTypeActivity
import com.ty.safepolice.module.main.HistoryHelpActivity
import com.ty.safepolice.module.main.RecordActivity
import com.ty.safepolice.module.main.SendHelpActivity
import com.ty.safepolice.view.LoadMorelistview
import com.ty.safepolice.view.PlayMediaView
import com.ty.safepolice.view.ProgressDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The help board (一键求助): send, receive, accept, voice clips, history, and recording a clip. */
@RunWith(RobolectricTestRunner::class)
class HelpBoardTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the current
     * test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by the create listener registered in begin(), in creation order; tests read the last
     * entry as the player for the clip just tapped. JUnit builds a new instance for each test, so
     * the list starts empty every time.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before fun begin() {
        AppRun.begin()
        // Every media source reports a 4000 ms duration. The voice clip test waits for this as
        // totalTime, and it is why a seek to half lands near 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        // Registered before any screen is launched, so no player created during a test is missed.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    @After fun end() { AppRun.end() }

    /** The app from its start, signed in at safety level 100, through 求助 to BoardActivity. */
    private fun board(): BoardActivity {
        AppRun.signIn(safe = true)
        AppRun.launch(WelcomeActivity::class.java)
        // WelcomeActivity moves on by itself, so the test waits until it has started the next
        // screen, then follows it.
        AppRun.settle(10000) { shadowOf(app).peekNextStartedActivity() != null }
        val main = AppRun.follow()!!.get()
        // The tab click needs the login data, so the test waits for it before opening the board.
        AppRun.settle(10000) { MyApplication.loginData != null }
        main.findViewById<View>(R.id.main_tab_qz).performClick()
        return AppRun.follow()!!.get() as BoardActivity
    }

    private fun sendHelp(): SendHelpActivity {
        board().findViewById<View>(R.id.send_board_btn).performClick()
        val send = AppRun.follow()!!.get() as SendHelpActivity
        // The address field shows the placeholder while locating; once it changes, locating has
        // ended, either with DevicePlace's address or empty.
        AppRun.settle(10000) { send.nowAddress.text.toString() != "正在定位…" }
        return send
    }

    /** Another user (13800000002) publishes [n] requests with a photo and a voice clip. */
    private fun publish(n: Int, token: String = AppRun.signIn("13800000002")) = repeat(n) {
        // A seekHelpScope of 2000 is shown as the two-kilometre radius, and a duration of 4000
        // matches the media info set in begin().
        AppRun.api("help.json", "token" to token, "id" to "", "title" to "求助$it", "content" to "车坏了", "address" to "天安门",
            "latitude" to "39.9087", "longitude" to "116.3975", "seekHelpScope" to "2000", "duration" to "4000",
            files = mapOf("file" to "photo", "recording" to "clip"))
    }

    private fun receive(board: BoardActivity, rows: Int): LoadMorelistview {
        // Page 1 of the pager is the receive tab; selecting it makes its list load.
        board.viewPager.currentItem = 1
        return rows(board.findViewById(R.id.receive_board_list), rows)
    }

    /** Waits for [n] rows in [list] and shows its top. */
    private fun rows(list: LoadMorelistview, n: Int): LoadMorelistview {
        // The load-more footer is not a data row, so footer views are subtracted from the count.
        AppRun.settle(10000) { list.count - list.footerViewsCount == n }
        assertEquals(n, list.count - list.footerViewsCount)
        // Scrolls to the top and lets layout run, so row() finds child views starting at position
        // 0.
        list.setSelection(0)
        AppRun.settle(100)
        return list
    }

    /**
     * A ListView keeps views only for visible rows, so the position is shifted by the first
     * visible one; a row that is off screen gives null.
     */
    private fun row(list: AbsListView, i: Int) = list.getChildAt(i - list.firstVisiblePosition)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Taps 确定 on the confirm dialog that shows [message]. */
    private fun confirm(message: String) {
        val dialog = ShadowDialog.getLatestDialog()
        // The message is checked first, so a different dialog fails the test instead of being
        // confirmed.
        assertEquals(message, dialog.findViewById<TextView>(R.id.warn_dialog_message).text.toString())
        dialog.findViewById<View>(R.id.warn_dialog_confirm).performClick()
    }

    /** Taps a photo slot and answers CameraReportActivity ("拍照") with a photo taken. */
    private fun photo(send: SendHelpActivity, slot: View, name: String): File {
        // A three-byte file gives the photo result a real path, which also lets a test check that
        // deleting a slot removes the file.
        val file = File(app.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        slot.performClick()
        val started = shadowOf(send).nextStartedActivityForResult
        // The slot opens the camera screen for a result, and its headName extra identifies that
        // screen.
        assertEquals("拍照", started.intent.getStringExtra("headName"))
        // Answers with the file's path and name, as the camera screen does on success.
        shadowOf(send).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("filePath", file.path).putExtra("fileName", name))
        return file
    }

    /** Plays with PlayMediaView's button (state 0 start, 1 pause, 2 resume). */
    private fun tapPlay(view: View) = view.findViewById<View>(R.id.play_media_btn).performClick()

    /** A tap on PlayMediaView's seek bar at [fraction] of its width (start, track, stop). */
    private fun tapSeek(view: View, fraction: Float) {
        val bar = view.findViewById<SeekBar>(R.id.play_media_seek)
        // Maps the fraction onto the bar's track. For example, with 10 px padding on each side of
        // a 220 px bar, 0.5 gives 10 + 200 × 0.5 = 110.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        // Down and up share the same x, and the up comes 50 ms later, so this is a tap that moves
        // the thumb to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5f, 0))
    }

    /**
     * The rows of the given user's request history, read straight from the server rather than from
     * the UI.
     */
    private fun history(token: String) =
        AppRun.api("help/history.json", "token" to token).getAsJsonObject("data").getAsJsonArray("rows")

    @Test fun boardHasSendAndReceiveTabsAndHistoryInItsMenu() {
        val board = board()
        assertEquals(listOf("发送求助", "接收求助"), (0 until board.tabLayout.tabCount).map { board.tabLayout.getTabAt(it)!!.text.toString() })
        shadowOf(board).clickMenuItem(R.id.board_menu_history)
        assertTrue(AppRun.follow()!!.get() is HistoryHelpActivity)
    }

    @Test fun historyWithoutTheMicrophoneIsNotSetUp() {
        val board = board()
        // The microphone is denied only after the board is open, so only the history screen sees
        // the refusal.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(board).clickMenuItem(R.id.board_menu_history)
        assertNull(AppRun.answer(AppRun.follow()!!.get()).findViewById<ListView>(R.id.history_help_list).adapter)
    }

    @Test fun sendHelpPublishesTitlePhotoClipAndRadiusWithItsProgress() {
        val send = sendHelp()
        // With a location available, the address comes from DevicePlace.PLACE.
        assertEquals(DevicePlace.PLACE, send.nowAddress.text.toString())
        send.titleEdit.setText("车辆抛锚")
        send.contentEdit.setText("需要帮忙推车")
        photo(send, send.img1, "p1.jpg")
        val second = photo(send, send.img2, "p2.jpg")
        // Clearing the second slot must also delete its file.
        send.del2.performClick()
        assertFalse(second.exists())
        // The record result is answered by hand with a written file and a 3000 ms duration,
        // without running RecordActivity.
        val clip = File(app.filesDir, "Myfun_1.wav").apply { writeText("clip") }
        send.recordBtn.performClick()
        val record = shadowOf(send).nextStartedActivityForResult
        shadowOf(send).receiveResult(record.intent, Activity.RESULT_OK,
            Intent().putExtra("filePath", clip.path).putExtra("fileName", clip.name).putExtra("duration", 3000))
        assertEquals(clip.name, send.recordTxt.text.toString())
        send.helperBtn.performClick()
        val area = shadowOf(send).nextStartedActivityForResult
        // ChangeBloodTypeActivity acts as the radius picker here. It is built from the intent
        // SendHelpActivity started, so it gets the same extras and title.
        val pick = Robolectric.buildActivity(ChangeBloodTypeActivity::class.java, area.intent).setup().get()
        assertEquals("求助范围", pick.toolbar.title.toString())
        // Position 2 is the three-kilometre choice, which the server later stores as seekHelpScope
        // 3000.
        pick.listView.performItemClick(null, 2, 2)
        // The picker's result is passed back to SendHelpActivity by hand, because the two
        // activities are not linked in this test.
        shadowOf(send).receiveResult(area.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        assertEquals("周边三公里", send.helperArea.text.toString())

        send.sendBtn.performClick()
        // The confirm text names the radius picked above.
        confirm("       当您发起求助后（非紧急联系人），我们会向您所在地周边三公里的用户发起求助信息。\n       您可在【历史求助】里查看到帮助者的联系方式。")
        // A progress dialog follows the confirm dialog while the upload runs.
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        AppRun.settle(10000) { send.isFinishing }
        assertEquals("求助已发布", ShadowToast.getTextOfLatestToast())
        // PreferenceStore's uid serves as the token of the signed-in user.
        val mine = history(PreferenceStore.getInstance(app).uid)[0].asJsonObject
        assertEquals("车辆抛锚|需要帮忙推车|3000|" + DevicePlace.PLACE, listOf("title", "content", "seekHelpScope", "address").joinToString("|") { mine[it].asString })
        // The photo is sent as file type 1 and the clip as type 2; only one photo remains after
        // the delete.
        assertEquals(listOf("1", "2"), mine.getAsJsonArray("files").map { it.asJsonObject["fileType"].asString })
        assertEquals(3000, mine.getAsJsonArray("files")[1].asJsonObject["duration"].asInt)
    }

    @Test fun sendHelpRefusesAMissingTitleThenAMissingPhoto() {
        val send = sendHelp()
        // The title is checked before the photos, so each click reports just the first missing
        // field.
        send.sendBtn.performClick()
        assertEquals("请填写求助事件标题", ShadowToast.getTextOfLatestToast())
        send.titleEdit.setText("车辆抛锚")
        send.sendBtn.performClick()
        assertEquals("请选择上传图片/视频", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aFailedLocationOffersToLocateAgain() {
        // With no device address, locating fails and leaves the field empty.
        DevicePlace.address = null
        val send = sendHelp()
        assertEquals("", send.nowAddress.text.toString())
        send.titleEdit.setText("车辆抛锚")
        photo(send, send.img1, "p1.jpg")
        send.sendBtn.performClick()
        // The address is set before confirming, so the new locate that the dialog triggers
        // succeeds.
        DevicePlace.address = "北京市西城区"
        confirm("您的地址定位失败，点击确定重新定位")
        AppRun.settle(10000) { send.nowAddress.text.toString() == "北京市西城区" }
        assertEquals("北京市西城区", send.nowAddress.text.toString())
    }

    @Test fun receiveShowsNearbyRequestsRefreshesAndPages() {
        val other = AppRun.signIn("13800000002")
        publish(21, other)
        // Only 20 of the 21 requests make up the first page.
        val list = receive(board(), 20)
        val first = row(list, 0)
        assertEquals("求助20", text(first, R.id.board_item_title))
        assertEquals("求助范围：二公里以内", text(first, R.id.board_item_address))
        assertEquals("接受求助", text(first, R.id.board_item_help_btn))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.board_item_play_view).visibility)
        assertEquals(1, first.findViewById<android.support.v7.widget.RecyclerView>(R.id.board_item_recycler).adapter!!.itemCount)

        // Scrolling to the last row and reporting the idle state loads the next page, which brings
        // in the remaining request.
        list.setSelection(list.count - 1)
        AppRun.settle(200)
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        rows(list, 21)

        publish(1, other)
        // SwipeRefreshLayout keeps its refresh listener private, so it is read by reflection and
        // called directly. A refresh reloads the first page only, which brings the list back to 20
        // rows.
        val swipe = (list.parent as SwipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        rows(list, 20)
        // The request published just before the refresh is titled 求助0 again and now tops the list.
        assertEquals("求助0", text(row(list, 0), R.id.board_item_title))
    }

    @Test fun acceptAfterConfirmationShowsTheHelperViewAndCallsTheRequester() {
        publish(1)
        val list = receive(board(), 1)
        row(list, 0).findViewById<View>(R.id.board_item_help_btn).performClick()
        confirm("确认接受该求助事件？")
        // The row is looked up again on each check, because the list rebinds its views after the
        // accept.
        AppRun.settle(10000) { text(row(list, 0), R.id.board_item_help_btn) == "联系TA" }
        assertEquals("已接受求助，请尽快联系求助人", ShadowToast.getTextOfLatestToast())
        val accepted = row(list, 0)
        assertEquals(View.VISIBLE, accepted.findViewById<View>(R.id.board_item_status_yd).visibility)
        assertEquals("联系电话：13800000002", text(accepted, R.id.board_item_helper_phone))
        accepted.findViewById<View>(R.id.board_item_help_btn).performClick()
        // The second tap on the same button starts a call intent to the requester.
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:13800000002", call.action to call.dataString)
    }

    @Test fun acceptingARequestSomeoneElseTookShowsTheServersMessage() {
        val other = AppRun.signIn("13800000002")
        publish(1, other)
        val list = receive(board(), 1)
        // Signing in the third user replaces the stored uid, so the board user's uid is saved here
        // and restored before the tap.
        val mine = PreferenceStore.getInstance(app).uid
        val id = history(other)[0].asJsonObject["id"].asString
        // Another user accepts the request through the API first, so the app's own accept is
        // refused.
        AppRun.api("help/accept.json", "token" to AppRun.signIn("13800000003"), "id" to id)
        PreferenceStore.getInstance(app).uid = mine
        row(list, 0).findViewById<View>(R.id.board_item_help_btn).performClick()
        confirm("确认接受该求助事件？")
        AppRun.settle(10000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("该求助已被其他人接受", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aVoiceClipPlaysPausesResumesAndSeeksThroughRecordService() {
        val other = AppRun.signIn("13800000002")
        publish(1, other)
        val list = receive(board(), 1)
        // A lambda finds the view again each time, because the list may rebind its rows.
        val view = { row(list, 0).findViewById<PlayMediaView>(R.id.board_item_play_view) }
        tapPlay(view())
        // A totalTime of 4000 shows that the player has prepared the clip with the duration set in
        // begin().
        AppRun.settle(10000) { view().totalTime == 4000 }
        val player = players.last()
        val clip = history(other)[0].asJsonObject.getAsJsonArray("files")[1].asJsonObject["fileUrl"].asString
        // The player's source is the clip URL that the server stored.
        assertEquals(DataSource.toDataSource(clip), player.dataSource)
        // The view's playing state is 1 while playing and 2 while paused.
        assertEquals(1 to true, view().playing to player.isReallyPlaying)
        tapSeek(view(), 0.5f)
        AppRun.settle(100)
        // Half of the 4000 ms clip is 2000 ms; the range allows for touch rounding and for the
        // time played so far.
        assertTrue(player.currentPositionRaw in 1900..2600)
        tapPlay(view())
        AppRun.settle(100)
        assertEquals(2 to ShadowMediaPlayer.State.PAUSED, view().playing to player.state)
        tapPlay(view())
        AppRun.settle(100)
        assertEquals(1 to ShadowMediaPlayer.State.STARTED, view().playing to player.state)
    }

    @Test fun historyReloadsOnReturnAndPlaysAClip() {
        val board = board()
        val token = PreferenceStore.getInstance(app).uid
        publish(1, token)
        shadowOf(board).clickMenuItem(R.id.board_menu_history)
        val screen = AppRun.follow()!!
        val list = rows(screen.get().findViewById(R.id.history_help_list), 1)
        assertEquals("等待应答", text(row(list, 0), R.id.history_item_status))
        publish(1, token)
        // Pausing and resuming make the history screen reload, so it now shows both requests.
        screen.pause().resume()
        rows(list, 2)
        assertEquals("求助0", text(row(list, 0), R.id.history_item_title))
        tapPlay(row(list, 0).findViewById(R.id.history_item_play_view))
        AppRun.settle(10000) { players.isNotEmpty() && players.last().isReallyPlaying }
        assertTrue(players.last().isReallyPlaying)
    }

    @Test fun aRequestFromHistoryIsSentAgain() {
        val board = board()
        val token = PreferenceStore.getInstance(app).uid
        publish(1, token)
        shadowOf(board).clickMenuItem(R.id.board_menu_history)
        val list = rows(AppRun.follow()!!.get().findViewById(R.id.history_help_list), 1)
        // The row's button reopens the request in SendHelpActivity for sending again.
        row(list, 0).findViewById<View>(R.id.history_item_btn).performClick()
        val send = AppRun.follow()!!.get() as SendHelpActivity
        AppRun.settle(10000) { send.nowAddress.text.toString() != "正在定位…" }
        // The form comes prefilled from the old request, with scope 2000 shown as 周边二公里.
        assertEquals("求助0|车坏了|周边二公里", "${send.titleEdit.text}|${send.contentEdit.text}|${send.helperArea.text}")
        // Photos are not carried over, so one is added before sending.
        photo(send, send.img1, "p1.jpg")
        send.sendBtn.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.warn_dialog_confirm).performClick()
        AppRun.settle(10000) { send.isFinishing }
        assertEquals("求助已发布", ShadowToast.getTextOfLatestToast())
        // The resent request still yields a single history entry, now with the device's address.
        assertEquals(1, history(token).size())
        assertEquals(DevicePlace.PLACE, history(token)[0].asJsonObject["address"].asString)
    }

    /** RecordActivity as SendHelpActivity starts it. */
    private fun recorder(): Pair<SendHelpActivity, ActivityController<RecordActivity>> {
        val send = sendHelp()
        send.recordBtn.performClick()
        val started = shadowOf(send).nextStartedActivityForResult
        // Built from the intent SendHelpActivity started, so RecordActivity gets the same extras.
        val record = Robolectric.buildActivity(RecordActivity::class.java, started.intent).setup()
        // Recording is possible only once the start button is enabled.
        AppRun.settle(200) { record.get().startBtn.isEnabled }
        return send to record
    }

    /** Back on RecordActivity: it closes and its result reaches SendHelpActivity. */
    private fun returnTo(send: SendHelpActivity, record: ActivityController<RecordActivity>): Intent {
        // Back sets the result. It is read from the shadow and delivered to SendHelpActivity by
        // hand with an intent naming RecordActivity.
        record.get().onBackPressed()
        val result = shadowOf(record.get()).resultIntent
        shadowOf(send).receiveResult(Intent(app, RecordActivity::class.java), shadowOf(record.get()).resultCode, result)
        // Then the lifecycle is run to its end.
        record.pause().stop().destroy()
        return result
    }

    @Test fun recordStartsPausesResumesFinishesPlaysBackAndReturnsTheFile() {
        val (send, controller) = recorder()
        val record = controller.get()
        // The same button starts, pauses and resumes recording.
        record.startBtn.performClick()
        AppRun.settle(5000) { record.time.text.toString() == "00:01" }
        record.startBtn.performClick()
        // While paused, 1200 ms more must leave the timer at 00:01.
        AppRun.settle(1200)
        assertEquals("00:01", record.time.text.toString())
        record.startBtn.performClick()
        AppRun.settle(5000) { record.time.text.toString() == "00:02" }
        // Finishing the recording makes the playback button appear.
        record.wancheng.performClick()
        AppRun.settle(5000) { record.playing.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, record.playing.visibility)
        record.playing.performClick()
        AppRun.settle(5000) { players.isNotEmpty() && players.last().isReallyPlaying }
        record.playing.performClick()
        AppRun.settle(100)
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.last().state)
        val played = players.last().dataSource
        val result = returnTo(send, controller)
        assertTrue(File(result.getStringExtra("filePath")!!).exists())
        assertEquals(DataSource.toDataSource(result.getStringExtra("filePath")), played)
        // Two seconds recorded give a duration of 2000 ms.
        assertEquals(2000, result.getIntExtra("duration", 0))
        assertEquals(result.getStringExtra("fileName"), send.recordTxt.text.toString())
    }

    @Test fun cancellingARecordingDeletesItAndReturnsNoClip() {
        val (send, controller) = recorder()
        val record = controller.get()
        record.startBtn.performClick()
        AppRun.settle(1200)
        // Recordings go to a record folder under the external files dir, or under the internal one
        // when that is null; exactly one file exists once recording has started.
        val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "record").listFiles()!!.single()
        record.cancel.performClick()
        AppRun.settle(100)
        assertFalse(file.exists())
        assertEquals("00:00", record.time.text.toString())
        // After a cancel, filePath comes back as cn instead of a path, and the send screen shows
        // no clip name.
        assertEquals("cn", returnTo(send, controller).getStringExtra("filePath"))
        assertEquals("", send.recordTxt.text.toString())
    }
}
