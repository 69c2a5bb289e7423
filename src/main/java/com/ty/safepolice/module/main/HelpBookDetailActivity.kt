/*
 * Shows a swipeable help guide whose pages and title depend on the integer "id" extra. onCreate
 * fills two parallel lists: one inflated image view per page, and one indicator image per page.
 * Only after that does it set up the toolbar and the pager. When the user selects a page, the
 * pager listener posts message 100 with the page position. The handler then swaps the indicator
 * image to the entry at that position in flagList.
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.ty.safepolice.R
import com.ty.safepolice.adapter.mine.HelpBookDetailAdapter
import com.ty.safepolice.base.BaseActivity
import kotterknife.bindView

class HelpBookDetailActivity : BaseActivity() {
    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    /**
     * This initial value matches case 0 and is kept when the id has no matching case.
     */
    private var titleName = "守护功能"
    val viewpager: ViewPager by bindView(R.id.help_book_detail_pager)
    val flagImg: ImageView by bindView(R.id.help_book_detail_flag)
    private var adapter: HelpBookDetailAdapter? = null
    /**
     * Holds the pages handed to the adapter; it must be filled before initView runs.
     */
    private val list = ArrayList<View>()
    /**
     * Holds indicator images indexed by page position; each case adds exactly as many entries as
     * it adds pages (3, 4, 3 or 2).
     */
    private val flagList = ArrayList<Int>()
    private val guardPages = arrayOf(R.mipmap.sc_yqsh, R.mipmap.sc_sssh, R.mipmap.sc_yssz)
    private val threePageFlags = arrayOf(R.mipmap.xh_xxx_x, R.mipmap.xh_xxx_xx, R.mipmap.xh_xxx_xxx)
    private val alarmPages = arrayOf(R.mipmap.sc_yjbj, R.mipmap.sc_zdly, R.mipmap.sc_xxts, R.mipmap.sc_aqmm)
    private val fourPageFlags = arrayOf(R.mipmap.xh_xxxx_x, R.mipmap.xh_xxxx_xx, R.mipmap.xh_xxxx_xxx, R.mipmap.xh_xxxx_xxxx)
    private val reportPages = arrayOf(R.mipmap.sc_spjb, R.mipmap.sc_jbsc, R.mipmap.sc_wxjb)
    private val helpPages = arrayOf(R.mipmap.sc_jbqz, R.mipmap.sc_dhqz)
    private val twoPageFlags = arrayOf(R.mipmap.xh_xx_x, R.mipmap.xh_xx_xx)

    // Message 100 carries the selected page in arg1 and updates the page indicator image
    private val handler = object : Handler() {
        // arg1 is used directly as an index into flagList, which is valid because flagList and
        // list are always the same size.
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                100 -> {
                    val position = msg.arg1
                    flagImg.setImageResource(flagList[position])
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_book_detail)
        // A missing extra gives 0, the first guide, while an id outside 0..3 matches no case,
        // leaving both lists empty and the pager with no pages.
        val id = intent.getIntExtra("id", 0)
        // Clearing keeps each guide's pages and indicators from stacking on leftovers in the
        // lists.
        list.clear()
        flagList.clear()
        when (id) {
            0 -> {
                titleName = "守护功能"
                for (i in guardPages.indices) {
                    // The view is inflated with no parent because the adapter attaches it to the
                    // pager itself.
                    val view = LayoutInflater.from(context).inflate(R.layout.help_book_detail_view, null)
                    val img = view.findViewById(R.id.help_book_detail_img) as ImageView
                    img.setImageResource(guardPages[i])
                    list.add(view)
                }
                for (i in threePageFlags.indices) {
                    flagList.add(threePageFlags[i])
                }
                // The first indicator is set here because the pager does not call onPageSelected
                // for the starting page 0.
                flagImg.setImageResource(flagList[0])
            }

            1 -> {
                titleName = "一键报警"
                for (i in alarmPages.indices) {
                    val view = LayoutInflater.from(context).inflate(R.layout.help_book_detail_view, null)
                    val img = view.findViewById(R.id.help_book_detail_img) as ImageView
                    img.setImageResource(alarmPages[i])
                    list.add(view)
                }
                for (i in fourPageFlags.indices) {
                    flagList.add(fourPageFlags[i])
                }
                flagImg.setImageResource(flagList[0])
            }

            2 -> {
                titleName = "速拍举报"
                for (i in reportPages.indices) {
                    val view = LayoutInflater.from(context).inflate(R.layout.help_book_detail_view, null)
                    val img = view.findViewById(R.id.help_book_detail_img) as ImageView
                    img.setImageResource(reportPages[i])
                    list.add(view)
                }
                // This case reuses the three-step indicators because reportPages also has three
                // images.
                for (i in threePageFlags.indices) {
                    flagList.add(threePageFlags[i])
                }
                flagImg.setImageResource(flagList[0])
            }

            3 -> {
                titleName = "一键求助"
                for (i in helpPages.indices) {
                    val view = LayoutInflater.from(context).inflate(R.layout.help_book_detail_view, null)
                    val img = view.findViewById(R.id.help_book_detail_img) as ImageView
                    img.setImageResource(helpPages[i])
                    list.add(view)
                }
                // helpPages has two images, so the two-step indicators are used.
                for (i in twoPageFlags.indices) {
                    flagList.add(twoPageFlags[i])
                }
                flagImg.setImageResource(flagList[0])
            }
        }
        // The toolbar comes after the when block so it picks up the title the chosen case set.
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = titleName
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        adapter = HelpBookDetailAdapter(list)
        viewpager.adapter = adapter
        viewpager.currentItem = 0
        viewpager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Position 2 becomes a message with what=100, arg1=2 and an unused arg2=0, which
                // the handler turns into flagList[2].
                Message.obtain(handler, 100, position, 0).sendToTarget()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This drops any queued message 100 so the handler does not touch flagImg after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
