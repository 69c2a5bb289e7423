/*
 * Single-choice picker for either the help radius or the blood type, depending on headName. The
 * caller's current value in typeStr is pre-checked. Tapping any row returns that row's label under
 * "area" or "blood" and closes the screen.
 */
package com.ty.safepolice.module.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.ArrayAdapter
import android.widget.ListView
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import kotterknife.bindView

/**
 * 单项选择：headName 为"血型"时返回 blood，为"求助范围"时返回 area
 */
class ChangeBloodTypeActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val listView: ListView by bindView(R.id.change_type_list)
    private var headName = ""
    private var typeStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_blood_type)
        // Both extras are required; Kotlin's null check on the platform-typed extra throws if one
        // is missing.
        headName = intent.getStringExtra("headName")
        typeStr = intent.getStringExtra("typeStr")
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = headName
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initView() {
        // Only a headName of exactly "求助范围" gives the radius list; any other value, including
        // "血型", gives blood types.
        val types = if (headName == "求助范围") {
            arrayListOf("周边一公里", "周边二公里", "周边三公里", "周边五公里")
        } else {
            arrayListOf("A型", "B型", "AB型", "O型", "其他")
        }
        val resultKey = if (headName == "求助范围") "area" else "blood"
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, types)
        //标记当前值
        val index = types.indexOf(typeStr)
        // A typeStr not in the list, such as an empty one, leaves no row checked.
        if (index > -1) {
            listView.setItemChecked(index, true)
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(resultKey, types[position]))
            finish()
        }
    }
}
