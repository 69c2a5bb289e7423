/*
 * Robolectric tests of the home screen's three news lists, the up button, the news detail screen
 * and the login checks in front of reporting and messages. Most tests start from home(), which
 * returns only once the first list has rows. The private helpers find a list by view id, count its
 * rows without the footer, read a view from a bound row and open the first row's detail.
 * newsRequests counts the news requests logged under the http_request_tag, which lets a test show
 * that no extra page was fetched.
 */
package com.ty.safepolice

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.ty.safepolice.module.login.LoginActivity
import com.ty.safepolice.module.main.CameraReportActivity
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.module.main.NewsDetailActivity
import com.ty.safepolice.module.main.NotifyMessageActivity
import com.ty.safepolice.view.UpLoadRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * The Application; shadowOf(app) reads the activities the app asked to start, in order.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun begin() { AppRun.begin() }
    @After fun end() { AppRun.end() }

    /**
     * Defaults to the first tab's list. The non-null cast makes the test fail right here if the id
     * is not in the activity's layout.
     */
    private fun list(a: Activity, id: Int = R.id.fragment_news_recycler) = a.findViewById(id) as UpLoadRecyclerView
    /** Rows shown, the footer left out. */
    private fun rows(a: Activity, id: Int = R.id.fragment_news_recycler) =
        (a.findViewById(id) as UpLoadRecyclerView?)?.adapter?.itemCount?.minus(1) ?: -1
    /**
     * The row at position must already have a bound view holder, or the !! fails. Callers
     * therefore scroll or settle before they read a row, for example row(main, 0,
     * R.id.main_item_top) for the first row's top marker.
     */
    private fun row(a: Activity, position: Int, view: Int, id: Int = R.id.fragment_news_recycler): View =
        list(a, id).findViewHolderForAdapterPosition(position)!!.itemView.findViewById(view)
    /**
     * If no footer view is laid out, the text is null and toString gives "null", so a comparison
     * with the end text fails instead of throwing.
     */
    private fun footer(a: Activity) = (list(a).findViewById(R.id.foot_tips_txt) as TextView?)?.text.toString()
    /**
     * Counts only the logged messages that end with the news endpoint. After two pages the count
     * is 2, so a later check of 2 shows that nothing was fetched again.
     */
    private fun newsRequests() = ShadowLog.getLogsForTag("http_request_tag").count { it.msg.endsWith("home/news.json") }

    private fun home(): ActivityController<MainTabActivity> {
        val main = AppRun.launch(MainTabActivity::class.java)
        AppRun.settle { rows(main.get()) > 0 }
        return main
    }

    /** Scrolls the list as a finger would, to [position], and lets it settle. */
    private fun scroll(a: Activity, position: Int, done: () -> Boolean = { true }) {
        list(a).smoothScrollToPosition(position)
        AppRun.settle(3000) { list(a).scrollState == 0 && done() }
    }

    /**
     * The detail title being filled is the sign that the article's data has reached the screen.
     * Until then the title and body are not worth asserting.
     */
    private fun open(a: Activity, id: Int = R.id.fragment_news_recycler): ActivityController<out Activity> {
        row(a, 0, R.id.main_item_layout, id).performClick()
        val detail = AppRun.follow()!!
        AppRun.settle { (detail.get().findViewById(R.id.news_detail_title) as TextView).text.isNotEmpty() }
        return detail
    }

    /**
     * The first tab loads 10 rows, and only row 0 shows the top marker and the banner. Tabs 1 and
     * 2 each load their own list under their own recycler id, with 4 rows each. That is why the
     * test settles on each list after selecting its tab.
     */
    @Test
    fun eachTabLoadsItsFirstPageWhenShown() {
        val main = home().get()
        assertEquals(10, rows(main))
        assertEquals(View.VISIBLE, row(main, 0, R.id.main_item_top).visibility)
        assertEquals(View.INVISIBLE, row(main, 1, R.id.main_item_top).visibility)
        assertEquals(View.VISIBLE, row(main, 0, R.id.main_item_banner).visibility)
        val tabs = main.findViewById(R.id.main_tab_layout) as TabLayout
        tabs.getTabAt(1)!!.select()
        AppRun.settle { rows(main, R.id.fragment_arrest_recycler) > 0 }
        assertEquals(4, rows(main, R.id.fragment_arrest_recycler))
        assertEquals(View.VISIBLE, row(main, 0, R.id.main_item_head, R.id.fragment_arrest_recycler).visibility)
        tabs.getTabAt(2)!!.select()
        AppRun.settle { rows(main, R.id.fragment_spread_recycler) > 0 }
        assertEquals(4, rows(main, R.id.fragment_spread_recycler))
        assertEquals(View.VISIBLE, row(main, 0, R.id.main_item_banner, R.id.fragment_spread_recycler).visibility)
    }

    /**
     * Reaching row 10 of the first 10-row page loads the second page, which makes 12 rows.
     * Scrolling back to 0 and then down to 12 reaches the footer, which then shows the end text.
     * Exactly two news requests shows that reaching the last page did not fetch a third.
     */
    @Test
    fun scrollingToTheEndLoadsTheNextPageUntilTheLast() {
        val main = home().get()
        scroll(main, 10) { rows(main) == 12 }
        assertEquals(12, rows(main))
        scroll(main, 0)
        scroll(main, 12)
        assertEquals("没有更多了", footer(main))
        assertEquals(2, newsRequests())
    }

    @Test
    fun failedRequestShowsNetworkToast() {
        // Points the app's API at a local address on port 1. The first news request fails there,
        // so the failure path and its toast run.
        System.setProperty("safepolice.api", "http://127.0.0.1:1")
        AppRun.launch(MainTabActivity::class.java)
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("网络不给力，请检查设置后再试~", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The up button becomes visible only after the list has been scrolled down to row 8. After the
     * click, the first visible item must be 0.
     */
    @Test
    fun upButtonTakesTheShownTabBackToTop() {
        val main = home().get()
        val up = main.findViewById<View>(R.id.main_tab_up)
        scroll(main, 8) { up.visibility == View.VISIBLE }
        up.performClick()
        AppRun.settle(500)
        assertEquals(0, (list(main).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    /**
     * After the second page has arrived, the activity is recreated. The restored list must still
     * hold 12 rows with the request count still at 2, so the pages were kept and not loaded again.
     */
    @Test
    fun tabStateSurvivesRecreation() {
        val controller = home()
        scroll(controller.get(), 10) { rows(controller.get()) == 12 }
        // From here on, main is the new instance returned by recreate. The up button is checked on
        // this instance's list, not on the old one's.
        val main = controller.recreate().get()
        AppRun.settle(1000)
        assertEquals(12, rows(main))
        assertEquals(2, newsRequests())
        scroll(main, 8) { main.findViewById<View>(R.id.main_tab_up).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.main_tab_up).performClick()
        AppRun.settle(500)
        assertEquals(0, (list(main).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun articleShowsTitleDateAndBody() {
        // Opens the first row of the news tab. Its detail shows the article's title, its time and
        // an HTML body.
        val detail = open(home().get()).get() as NewsDetailActivity
        assertEquals("夏季防溺水安全提示", (detail.findViewById(R.id.news_detail_title) as TextView).text.toString())
        assertEquals("2024-05-20 09:00", (detail.findViewById(R.id.news_detail_times) as TextView).text.toString())
        val web = (detail.findViewById(R.id.news_detail_web) as LinearLayout).getChildAt(0) as WebView
        // The body is passed through loadDataWithBaseURL. Both paragraphs must appear, including
        // the one with an inline style attribute.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<p>进入夏季，溺水事故进入高发期。</p>") &&
            shadowOf(web).lastLoadDataWithBaseURL.data.contains("<p style=\"color:#c00\">发现有人落水，请立即拨打110或119求助。</p>"))
        // JavaScript and file access are both off, and mixed content is never allowed.
        assertFalse(web.settings.javaScriptEnabled || web.settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // A plain news article hides the report button.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.news_detail_report).visibility)
    }

    @Test
    fun wantedNoticeReportNeedsLoginThenOpensPhotoReport() {
        val main = home().get()
        (main.findViewById(R.id.main_tab_layout) as TabLayout).getTabAt(1)!!.select()
        AppRun.settle { rows(main, R.id.fragment_arrest_recycler) > 0 }
        val detail = open(main, R.id.fragment_arrest_recycler)
        detail.get().findViewById<View>(R.id.news_detail_report).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        AppRun.signIn("13800000021")
        // After signIn, pausing and resuming brings the detail screen back to the front. It then
        // carries on to CameraReportActivity with act "tongjiling".
        detail.pause().resume()
        val report = AppRun.follow()!!.get()
        assertTrue(report is CameraReportActivity)
        assertEquals("tongjiling", report.intent.getStringExtra("act"))
    }

    @Test
    fun messageCentreNeedsLogin() {
        val main = home()
        shadowOf(main.get()).clickMenuItem(R.id.action_settings)
        assertEquals("main", shadowOf(app).nextStartedActivity.getStringExtra("act"))
        AppRun.signIn("13800000022")
        main.pause().resume()
        assertEquals(NotifyMessageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
