/*
 * Tests the message centre under Robolectric. Other users act through AppRun.api; then the
 * signed-in user opens the centre from the home toolbar, and the tests check rows, buttons,
 * paging, playback and what the server records. The helpers find the list, count only the wrapped
 * adapter's items so that header and footer rows are left out, and scroll a row into view before
 * returning it. SafetySteps supplies the home screen, the latest toast and the name of the started
 * activity.
 */
package com.ty.safepolice

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AbsListView
import android.widget.HeaderViewListAdapter
import android.widget.TextView
import com.google.gson.JsonObject
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.module.main.NotifyMessageActivity
import com.ty.safepolice.view.LoadMorelistview
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    /** The user [mobile] invites the stored user 13800000001 to be guarded. */
    private fun invite(mobile: String) =
        AppRun.api("guard/invitation.json", "token" to AppRun.signIn(mobile), "mobile" to "13800000001")

    private fun news(token: String) =
        AppRun.api("news/list.json", "token" to token).getAsJsonObject("data").getAsJsonArray("rows").map { it as JsonObject }

    /** The message centre from the home screen's toolbar. */
    private fun messages(main: Activity): Activity {
        // The toolbar's action_settings item opens the message centre.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        return AppRun.follow()!!.get()
    }

    private fun list(a: Activity) = a.findViewById<LoadMorelistview>(R.id.notify_message_list)
    /**
     * HeaderViewListAdapter's wrapped adapter holds only the data rows, so the load-more footer is
     * not counted.
     */
    private fun count(a: Activity) = (list(a).adapter as HeaderViewListAdapter).wrappedAdapter.count
    private fun row(a: Activity, i: Int): View {
        // Only visible rows have child views, so the row is scrolled to first and then offset by
        // the first visible position.
        list(a).setSelection(i)
        AppRun.settle(50)
        return list(a).getChildAt(i - list(a).firstVisiblePosition)
    }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun aGuardInvitationIsAcceptedAndTheMessagesAreMarkedRead() {
        invite("13800000003")
        val token = AppRun.signIn()
        val home = SafetySteps.home()
        // The toolbar icon resource is compared before and after, to see the unread state change
        // once the messages are read.
        assertEquals(R.mipmap.xiaoxi_you, shadowOf(home.get().menuT!!.icon).createdFromResId)
        val notify = messages(home.get())
        // Opening the centre clears the user's news flag to "0".
        AppRun.settle { MyApplication.loginData.user.flagNews == "0" }
        assertEquals("守护邀请", text(row(notify, 0), R.id.nmi_title))
        row(notify, 0).findViewById<View>(R.id.nmi_yes_btn).performClick()
        AppRun.settle { SafetySteps.toast() == "已同意守护邀请" }
        AppRun.settle { row(notify, 0).findViewById<View>(R.id.nmi_yes_btn).visibility == View.GONE }
        // Pausing and resuming make the home screen redraw its toolbar icon.
        home.pause().resume()
        assertEquals(R.mipmap.xiaoxi_wu, shadowOf(home.get().menuT!!.icon).createdFromResId)
        // The server now lists the inviter as a guard with the invitation accepted.
        val guard = AppRun.api("guard/list.json", "token" to token).getAsJsonObject("data").getAsJsonArray("guards")[0].asJsonObject
        assertEquals("13800000003", guard["mobile"].asString)
        assertTrue(guard["inviteStatus"].asBoolean)
    }

    @Test
    fun anInvitationWithdrawnMeanwhileShowsAsExpired() {
        val guardian = AppRun.signIn("13800000003")
        AppRun.api("guard/invitation.json", "token" to guardian, "mobile" to "13800000001")
        val token = AppRun.signIn()
        val notify = messages(SafetySteps.home().get())
        AppRun.settle { count(notify) == 1 }
        val me = AppRun.api("passport/search.json", "token" to token).getAsJsonObject("data").getAsJsonObject("user")["id"].asString
        // The invitation is withdrawn after the list has loaded, so the row still offers its
        // buttons when tapped.
        AppRun.api("guard/invitation/cancel.json", "token" to guardian, "userId" to me)
        row(notify, 0).findViewById<View>(R.id.nmi_no_btn).performClick()
        AppRun.settle { row(notify, 0).findViewById<View>(R.id.nmi_no_btn).visibility == View.GONE }
        assertEquals("该邀请已失效", SafetySteps.toast())
        assertEquals(View.VISIBLE, row(notify, 0).findViewById<View>(R.id.nmi_close_flag).visibility)
    }

    @Test
    fun messagesComeInPagesAndAPullFetchesNewOnes() {
        // Twelve invitations from different users, of which the first page shows 10.
        for (i in 10..21) invite("138000000$i")
        AppRun.signIn()
        val notify = messages(SafetySteps.home().get())
        AppRun.settle { count(notify) == 10 }
        // Reporting 11 of 11 items visible, then the idle state, loads the next page with the
        // other two.
        list(notify).onScroll(list(notify), 0, 11, 11)
        list(notify).onScrollStateChanged(list(notify), AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        AppRun.settle { count(notify) == 12 }
        invite("13800000022")
        // Signs in the default user again, because invite() signed in the new inviter.
        AppRun.signIn()
        val swipe = notify.findViewById<SwipeRefreshLayout>(R.id.notify_message_swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppRun.settle { count(notify) == 10 }
        // The newest invitation now tops the list.
        assertTrue(text(row(notify, 0), R.id.nmi_label3).startsWith("用户0022"))
    }

    @Test
    fun anAlarmRecordingPlaysInTheMessageCentre() {
        val me = AppRun.signIn()
        AppRun.api("guard/invitation.json", "token" to me, "mobile" to "13800000003")
        val guarded = AppRun.signIn("13800000003")
        val invitation = news(guarded)[0]
        // The invited user accepts through the API, so the alarm sent next reaches the first
        // user's messages.
        AppRun.api("news/rejectOrAcceptGuard.json", "token" to guarded, "guardId" to invitation["businessId"].asString,
            "inviteStatus" to "1", "newsId" to invitation["id"].asString)
        AppRun.api("call/police.json", "token" to guarded, "address" to "天安门", "duration" to "5",
            files = mapOf("recording" to "voice"))
        val url = news(AppRun.signIn())[0]["recordingUrl"].asString
        // Registers 5000 ms for that URL, so the player reports a total of 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5000, 0))
        val notify = messages(SafetySteps.home().get())
        AppRun.settle { count(notify) == 1 }
        row(notify, 0).findViewById<View>(R.id.play_media_btn).performClick()
        AppRun.settle { text(row(notify, 0), R.id.play_media_total) == "00:05" }
        assertEquals("00:05", text(row(notify, 0), R.id.play_media_total))
    }

    @Test
    fun tappingAPushNotificationOpensTheMessageCentre() {
        AppRun.signIn()
        val app = RuntimeEnvironment.getApplication()
        // Calls the push SDK's click handler directly with an empty message, as if a notification
        // had been tapped.
        PushAgent.getInstance(app).notificationClickHandler.launchApp(app, UMessage())
        AppRun.follow()
        assertEquals(NotifyMessageActivity::class.java.name, SafetySteps.started())
    }
}
