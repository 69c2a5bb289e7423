/*
 * Shows the about screen. onCreate inflates the layout and sets up a toolbar whose back icon calls
 * onBackPressed. It then writes this app's installed version name, read from the package manager,
 * into the version label.
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import kotterknife.bindView

/**
 * 关于我们
 */
class AboutMineActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val versionText: AppCompatTextView by bindView(R.id.about_version)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_mine)
        initToolBar()
        // The label is the fixed prefix followed by versionName from this package's own
        // PackageInfo, so a versionName of 1.2 shows as the prefix plus 1.2.
        versionText.text = "版本号：" + packageManager.getPackageInfo(packageName, 0).versionName
    }

    private fun initToolBar() {
        toolbar.title = "关于我们"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
