/*
 * Robolectric tests of the guard screen, whose cards and map show the relations between the
 * signed-in user and others. Relations are set up directly on StubServer through AppRun.api:
 * invite creates one, and accept lets the invitee accept it. The screen is then reached from the
 * welcome screen, and its cards are read from dataList. Through the cards, the tests cover
 * invitations by number or phone book, withdrawing and stopping relations, voice messages,
 * recording lists, see-off cloaking, calls and the menu. Screens the app starts for a result are
 * built by hand, and their results are handed back with receiveResult. Tests that later query
 * relations keep the user's token in tm.
 */
package com.ty.safepolice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.telephony.SmsManager
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.HeaderViewListAdapter
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapView
import com.ty.safepolice.adapter.main.GuardRecordPopAdapter
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.module.main.GuardActivity
import com.ty.safepolice.module.main.NotifyMessageActivity
import com.ty.safepolice.module.main.SendInviteActivity
import com.ty.safepolice.module.main.SetSeeOffActivity
import com.ty.safepolice.module.main.TxlActivity
import com.ty.safepolice.view.LoadMorelistview
import com.ty.safepolice.view.sidebarview.GroupMemberBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    /**
     * Four users by mobile; d exists only to guard the user or to be invited.
     */
    private val me = "13800000001"
    private val b = "13800000002"
    private val c = "13800000003"
    private val d = "13800000004"
    private lateinit var app: Application
    private var tm = ""

    /** The device's phone book: name (also its sort key) and number. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Rows hold the name twice, as display name and sort key, then the number, so the querying
         * code's projection has to have exactly three columns in that order; numbers carry spaces
         * and dashes.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(p).apply { for (n in listOf("Alice" to "136 0000 0001", "李四" to "138-0000-0003", "张三" to "137 0000 0009")) addRow(arrayOf(n.first, n.first, n.second)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Before fun begin() {
        app = AppRun.begin()
    }

    @After fun end() { AppRun.end() }

    /**
     * The side is "guards" or "byGuards"; after the user invites c, the user's byGuards lists c.
     */
    private fun relations(token: String, side: String) =
        AppRun.api("guard/list.json", "token" to token)["data"].asJsonObject[side].asJsonArray.map { it.asJsonObject }

    private fun invite(token: String, mobile: String) = AppRun.api("guard/invitation.json", "token" to token, "mobile" to mobile)

    /** The invitee accepts in the message centre (another screen): here straight on the server. */
    private fun accept(token: String) = relations(token, "guards").forEach {
        AppRun.api("news/rejectOrAcceptGuard.json", "token" to token, "guardId" to it["id"].asString, "newsId" to "", "inviteStatus" to "1")
    }

    /** From the app's start: welcome, the home screen, its 守护 button. */
    private fun openGuard(): GuardActivity {
        AppRun.launch(WelcomeActivity::class.java)
        AppRun.settle(2000)
        val main = AppRun.follow()!!.get()
        // The home screen's profile has to be loaded before the guard tab can be opened.
        AppRun.settle(2000) { MyApplication.loginData != null }
        main.findViewById<View>(R.id.main_tab_sh).performClick()
        val guard = AppRun.follow()!!.get() as GuardActivity
        AppRun.settle(3000) { guard.dataList.isNotEmpty() }
        // The extra settle lets the card fragments and the map finish what they post after the
        // list fills.
        AppRun.settle(300)
        return guard
    }

    /**
     * Style codes as the tests show them: 0 is the add card, 1 a guardian who accepted, 2 a
     * pending invitation, and 3 someone the user guards; with all four kinds present the order is
     * [1, 2, 0, 3].
     */
    private fun styles(g: GuardActivity) = g.dataList.map { it.style }
    /**
     * The !! throws if a card's fragment has no view yet.
     */
    private fun card(g: GuardActivity, i: Int): View = g.dataList[i].fragment.view!!
    private fun tap(v: View, id: Int) = v.findViewById<View>(id).performClick()
    /**
     * getStatus is invoked reflectively, with access forced, on the MapView that is mapLayout's
     * first child.
     */
    private fun map(g: GuardActivity) = BaiduMap::class.java.getDeclaredMethod("getStatus").apply { isAccessible = true }
        .invoke((g.mapLayout.getChildAt(0) as MapView).map) as MapStatus
    private fun popup() = shadowOf(app).latestPopupWindow.contentView
    /**
     * Checks the latest dialog's message, then presses its confirm button.
     */
    private fun confirm(message: String) {
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(message, dialog.findViewById<TextView>(R.id.warn_dialog_message).text.toString())
        tap(dialog.window!!.decorView, R.id.warn_dialog_confirm)
    }

    /**
     * A user with no relations sees only the add card, whose button opens the invite screen.
     */
    private fun openInvite(): SendInviteActivity {
        tm = AppRun.signIn(me)
        val g = openGuard()
        assertEquals(listOf(0), styles(g))
        tap(card(g, 0), R.id.guard_card_add_btn)
        return AppRun.follow()!!.get() as SendInviteActivity
    }

    @Test
    fun cardsShowMyRelationsAndTheMapFollowsTheSelectedCard() {
        val tb = AppRun.signIn(b)
        val td = AppRun.signIn(d)
        val tm = AppRun.signIn(me)
        // Only b has a location, so card 0 shows Shanghai and the map centres on 31.23.
        AppRun.api("user/location.json", "token" to tb, "latitude" to "31.23", "longitude" to "121.47", "address" to "上海市")
        invite(tm, b); accept(tb); invite(tm, c); invite(td, me); accept(tm)
        val g = openGuard()
        assertEquals(listOf(1, 2, 0, 3), styles(g))
        assertEquals("位置：上海市", card(g, 0).findViewById<TextView>(R.id.guard_card_address).text)
        assertEquals(31.23, map(g).target.latitude, 1e-6)
        g.viewPage.currentItem = 1
        // The second card, a pending invitation, centres the map on the device fix from
        // AppRun.begin.
        assertEquals(39.9087, map(g).target.latitude, 1e-6)
        val zoom = map(g).zoom
        g.mapAdd.performClick()
        assertEquals(zoom + 1, map(g).zoom)
        // One step in and two steps out leave the zoom one below where it started.
        g.mapLess.performClick(); g.mapLess.performClick()
        assertEquals(zoom - 1, map(g).zoom)
    }

    @Test
    fun threeInvitationsLeaveNoAddCard() {
        val tm = AppRun.signIn(me)
        for (n in listOf(b, c, d)) invite(tm, n)
        // Three invitations fill every slot, so no add card is left.
        assertEquals(listOf(2, 2, 2), styles(openGuard()))
    }

    @Test
    fun theAddCardInvitesByPhoneAndTextsTheInvitee() {
        val invite = openInvite()
        // Clearing the last SMS makes the message read below come from this send.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        invite.phoneEdit.setText(c)
        invite.sendBtn.performClick()
        AppRun.settle(3000) { invite.isFinishing }
        assertEquals("守护邀请已发送", ShadowToast.getTextOfLatestToast())
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams // Robolectric keeps the last of the two
        assertEquals(c, sms.destinationAddress)
        assertTrue(sms.text.contains("下载APP"))
        assertEquals(c, relations(tm, "byGuards")[0]["mobile"].asString)
    }

    @Test
    fun aShortNumberMyOwnNumberAndARepeatAreRefused() {
        val invite = openInvite()
        // Seven digits are refused before any request, so no settle is needed.
        invite.phoneEdit.setText("1380000")
        invite.sendBtn.performClick()
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast())
        invite.phoneEdit.setText(me)
        invite.sendBtn.performClick()
        AppRun.settle(500)
        assertEquals("不能邀请自己为守护人，请重新填写", ShadowToast.getTextOfLatestToast())
        // c is invited directly on the server, so the app's send is a repeat; the wait lasts until
        // the toast changes from the previous message.
        invite(tm, c)
        invite.phoneEdit.setText(c)
        invite.sendBtn.performClick()
        AppRun.settle(3000) { ShadowToast.getTextOfLatestToast() != "不能邀请自己为守护人，请重新填写" }
        assertEquals("已向该号码发送过邀请", ShadowToast.getTextOfLatestToast())
        assertEquals(1, relations(tm, "byGuards").size)
    }

    @Test
    fun aContactPickedFromThePhoneBookIsInvited() {
        // Registered under the contacts authority before the invite screen opens, so the
        // phone-book screen's queries reach PhoneBook.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", PhoneBook())
        val invite = openInvite()
        tap(invite.window.decorView, R.id.invite_txl_btn)
        val request = shadowOf(invite).nextStartedActivityForResult
        val txl = Robolectric.buildActivity(TxlActivity::class.java, request.intent).setup().visible().get()
        // The names are read from the adapter on each call, so the filtering after setText shows
        // up.
        val names = { (0 until txl.listView.adapter.count).map { (txl.listView.adapter.getItem(it) as GroupMemberBean).name } }
        assertEquals(listOf("Alice", "李四", "张三"), names())
        txl.searchEdit.setText("李")
        assertEquals(listOf("李四"), names())
        txl.searchEdit.setText("")
        val t = SystemClock.uptimeMillis()
        // A touch at 25.5/27 of the sidebar height lands in the middle of the 26th of 27 equal
        // slots, which the screen shows as Z.
        txl.sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, txl.sideBar.height * 25.5f / 27, 0))
        assertEquals("Z", (txl.findViewById<TextView>(R.id.txl_dialog)).text)
        // Row 1 is 李四 with "138-0000-0003", which reaches the server as 13800000003 once the
        // dashes are dropped.
        txl.listView.performItemClick(null, 1, 1)
        shadowOf(txl).clickMenuItem(R.id.txl_send)
        AppRun.settle(200)
        // The phone-book screen's result is handed back by hand; the invite screen then sends it
        // and finishes.
        shadowOf(invite).receiveResult(request.intent, shadowOf(txl).resultCode, shadowOf(txl).resultIntent)
        AppRun.settle(3000) { invite.isFinishing }
        assertEquals("13800000003", relations(tm, "byGuards")[0]["mobile"].asString)
    }

    @Test
    fun withoutTheContactsPermissionThePhoneBookSendsNothing() {
        val invite = openInvite()
        tap(invite.window.decorView, R.id.invite_txl_btn)
        // The denial comes after the phone-book screen was requested, so its permission answer
        // reports READ_CONTACTS as denied and its send does nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        val txl = Robolectric.buildActivity(TxlActivity::class.java, shadowOf(invite).nextStartedActivityForResult.intent).setup().visible().get()
        shadowOf(AppRun.answer(txl)).clickMenuItem(R.id.txl_send)
        assertFalse(txl.isFinishing)
    }

    @Test
    fun aPendingInvitationIsWithdrawn() {
        invite(AppRun.signIn(me), c)
        val g = openGuard()
        // Withdrawing the only pending invitation leaves just the add card.
        tap(card(g, 0), R.id.guard_card_cancel)
        AppRun.settle(3000) { styles(g) == listOf(0) }
        assertEquals("已取消邀请", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(0), styles(g))
    }

    /**
     * The user invites b and b accepts, so card 0 is b as a guardian.
     */
    private fun guarding(): GuardActivity {
        val tb = AppRun.signIn(b)
        tm = AppRun.signIn(me)
        invite(tm, b); accept(tb)
        return openGuard()
    }

    @Test
    fun guardingStopsAfterTheConfirmationAndLeavesTheOtherWayRound() {
        val tb = AppRun.signIn(b)
        tm = AppRun.signIn(me)
        // The relation is set up both ways, giving [1, 0, 3]; stopping b's guard removes card 1
        // and keeps the card for the reverse relation.
        invite(tm, b); accept(tb); invite(tb, me); accept(tm)
        val g = openGuard()
        tap(card(g, 0), R.id.guard_card_stop)
        confirm("停止对用户0002的守护？")
        AppRun.settle(3000) { styles(g) == listOf(0, 3) }
        assertEquals("已停止守护", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(0, 3), styles(g))
    }

    @Test
    fun aGuardEndedMeanwhileOnTheOtherPhoneIsReportedAndTheWaitEnds() {
        val tb = AppRun.signIn(b)
        tm = AppRun.signIn(me)
        invite(tm, b); accept(tb)
        val g = openGuard()
        // b ends the relation on the server first, so the app's stop meets the server's refusal,
        // whose message is shown as a toast while the dialog closes.
        AppRun.api("guard/stop.json", "token" to tb, "guardUserId" to relations(tb, "guards")[0]["id"].asString)
        tap(card(g, 0), R.id.guard_card_stop)
        confirm("停止对用户0002的守护？")
        AppRun.settle(3000) { ShadowToast.getTextOfLatestToast() == "守护关系不存在" }
        assertEquals("守护关系不存在", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theRecordPopupOffersTheGuardiansOfTheReloadedList() {
        val td = AppRun.signIn(d)
        val tb = AppRun.signIn(b)
        tm = AppRun.signIn(me)
        // d guards the user, giving [0, 3]; card 1 is d.
        invite(td, me); accept(tm)
        val g = openGuard()
        tap(card(g, 1), R.id.guard_card_record)
        AppRun.settle(300)
        tap(popup(), R.id.rpv_close)
        // A second guardian is added while the screen is open.
        invite(tb, me); accept(tm)
        (Activity::class.java.getDeclaredField("mInstrumentation").apply { isAccessible = true }.get(g) as Instrumentation)
            .run { callActivityOnPause(g); callActivityOnResume(g) }
        AppRun.settle(3000) { styles(g) == listOf(0, 3, 3) }
        tap(card(g, 1), R.id.guard_card_record)
        AppRun.settle(300)
        // After the reload, the popup lists both guardians in the list's order.
        assertEquals(listOf("用户0004", "用户0002"), listOf(R.id.rpv_record_guard1, R.id.rpv_record_guard2).map { popup().findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aVoiceMessageIsRecordedRenamedAndSentToMyGuardian() {
        val td = AppRun.signIn(d)
        invite(td, me); accept(AppRun.signIn(me))
        val g = openGuard()
        assertEquals(listOf(0, 3), styles(g))
        tap(card(g, 1), R.id.guard_card_record)
        AppRun.settle(300)
        val pop = popup()
        // The start button is tapped three times: to record, to pause and to go on.
        for (step in 1..3) { tap(pop, R.id.rpv_start_btn); AppRun.settle(300) } // record, pause, go on
        tap(pop, R.id.rpv_wancheng)
        // Finishing the recording swaps the popup to its second view, where the name and guardians
        // are set.
        AppRun.settle(2000) { pop.findViewById<View>(R.id.rpv_view2).visibility == View.VISIBLE }
        assertEquals("用户0004", pop.findViewById<TextView>(R.id.rpv_record_guard1).text)
        pop.findViewById<TextView>(R.id.rpv_record_name).text = "回家路上"
        tap(pop, R.id.rpv_send_record)
        AppRun.settle(3000) { ShadowToast.getTextOfLatestToast() == "录音已发送" }
        assertEquals("录音已发送", ShadowToast.getTextOfLatestToast())
        val rel = relations(td, "byGuards")[0]["id"].asString
        val rows = AppRun.api("guard/recordings.json", "token" to td, "byGuardId" to rel)["data"].asJsonObject["rows"].asJsonArray
        // The typed name reaches the server with ".wav" appended.
        assertEquals("回家路上.wav", rows[0].asJsonObject["recordingName"].asString)
    }

    @Test
    fun recordingsAreListedPagedAndPlayed() {
        val tb = AppRun.signIn(b)
        invite(AppRun.signIn(me), b); accept(tb)
        val rel = relations(tb, "guards")[0]["id"].asString
        // Eleven recordings are sent to the user, one more than the popup's first page.
        for (n in 1..11) AppRun.api("guard/send/recordings.json", "token" to tb, "guardIds" to rel, "name" to "录音$n.wav",
            "duration" to "3000", "address" to "上海市", files = mapOf("recordings" to "wav$n"))
        val g = openGuard()
        val dot = card(g, 0).findViewById<View>(R.id.guard_card_news_dot)
        assertEquals(View.VISIBLE, dot.visibility)
        tap(card(g, 0), R.id.guard_card_listen)
        // Opening the list marks the news as read, hiding the dot, and shows the popup.
        AppRun.settle(3000) { dot.visibility == View.GONE && shadowOf(app).latestPopupWindow?.isShowing == true }
        val list = popup().findViewById<LoadMorelistview>(R.id.rd_pop_recycler)
        val adapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter as GuardRecordPopAdapter
        assertEquals("录音11.wav", adapter.list[0].recordingName)
        // The first page holds 10 recordings, newest first.
        assertEquals(10, adapter.count)
        // A scroll showing all 11 of 11 items followed by the idle state makes the list load its
        // next page.
        list.onScroll(list, 0, 11, 11)
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        AppRun.settle(3000) { adapter.count == 11 }
        assertEquals("录音1.wav", adapter.list[10].recordingName)
        // ShadowMediaPlayer can only prepare a source that is registered; here it lasts 3000 ms
        // and prepares without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adapter.mediaList[0].fileUrl), ShadowMediaPlayer.MediaInfo(3000, 0))
        tap(adapter.getView(0, null, list), R.id.play_media_btn)
        AppRun.settle(2000) { adapter.mediaList[0].started }
        // A playStatus of 1 is how the adapter marks a started item.
        assertEquals(1, adapter.mediaList[0].playStatus)
        assertEquals(3000, adapter.mediaList[0].totalTime)
    }

    @Test
    fun aSeeOffCloaksTheCardUntilItIsEnded() {
        val g = guarding()
        tap(card(g, 0), R.id.guard_card_see_off)
        val request = shadowOf(g).nextStartedActivityForResult
        val seeOff = Robolectric.buildActivity(SetSeeOffActivity::class.java, request.intent).setup().get()
        // The see-off screen's 60 option is picked before committing.
        seeOff.timeGroup.check(R.id.see_off_60)
        seeOff.commitBtn.performClick()
        AppRun.settle(3000) { seeOff.isFinishing }
        // Handing back the result shows the cloaking view on b's card and sets cloaking on the
        // server.
        shadowOf(g).receiveResult(request.intent, shadowOf(seeOff).resultCode, shadowOf(seeOff).resultIntent)
        val cloaking = card(g, 0).findViewById<View>(R.id.guard_card_cloaking)
        assertEquals(View.VISIBLE, cloaking.visibility)
        assertTrue(relations(tm, "byGuards")[0]["cloaking"].asBoolean)
        // Tapping the cloaking view ends the see-off, which restores the see-off button and clears
        // the server flag.
        cloaking.performClick()
        AppRun.settle(3000) { cloaking.visibility == View.GONE }
        assertEquals(View.VISIBLE, card(g, 0).findViewById<View>(R.id.guard_card_see_off).visibility)
        assertEquals(false, relations(tm, "byGuards")[0]["cloaking"].asBoolean)
    }

    @Test
    fun thePersonOnACardIsCalledAfterTheConfirmation() {
        val g = guarding()
        tap(card(g, 0), R.id.guard_card_call)
        // The dialog shows b's number and confirming it starts the call.
        confirm(b)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:$b", call.dataString)
    }

    @Test
    fun theMenuOpensTheMessageCentre() {
        AppRun.signIn(me)
        val g = openGuard()
        shadowOf(g).clickMenuItem(R.id.action_settings)
        assertEquals(NotifyMessageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
