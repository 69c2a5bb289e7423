/*
 * Manual menu with four entries, each opening HelpBookDetailActivity with a fixed index. The
 * toolbar back arrow closes the screen through onBackPressed.
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import kotterknife.bindView

/**
 * 使用手册：每项打开 HelpBookDetailActivity（id 0 守护功能，1 一键报警，2 速拍举报，3 一键求助）
 */
class HelpBookActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val guardItem: LinearLayout by bindView(R.id.help_book_guard)
    val policeItem: LinearLayout by bindView(R.id.help_book_police)
    val reportItem: LinearLayout by bindView(R.id.help_book_report)
    val helpItem: LinearLayout by bindView(R.id.help_book_help)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_book)
        initToolBar()
        guardItem.setOnClickListener { openDetail(0) }
        policeItem.setOnClickListener { openDetail(1) }
        reportItem.setOnClickListener { openDetail(2) }
        helpItem.setOnClickListener { openDetail(3) }
    }

    private fun initToolBar() {
        toolbar.title = "使用手册"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Passes the index as an Int extra under the key id, so the receiving screen has to read it as
     * an Int. For example, tapping the report item sends 2.
     */
    private fun openDetail(id: Int) {
        startActivity(Intent(context, HelpBookDetailActivity::class.java).putExtra("id", id))
    }
}
