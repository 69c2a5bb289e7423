/*
 * Shows the signed-in user's emergency contacts as a plain text list, with an add button that
 * opens AddNewContactActivity. The list is rebuilt from the cached login data on every resume, so
 * a contact saved on the add screen shows up once the user returns here.
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.MyApplication
import kotterknife.bindView

/**
 * 紧急联系人列表
 */
class ContactsActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val listView: ListView by bindView(R.id.contacts_list)
    val addBtn: Button by bindView(R.id.contacts_add_btn)
    /**
     * Backing list shared with the adapter. It is refilled in place rather than replaced, so the
     * adapter keeps pointing at the same object.
     */
    private val list = ArrayList<String>()
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        initToolBar()
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, list)
        listView.adapter = adapter
        addBtn.setOnClickListener {
            startActivity(Intent(context, AddNewContactActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing first stops repeated resumes from duplicating rows. With no login data or no
        // contacts the list just stays empty. Each row reads name, four spaces, then mobile.
        list.clear()
        MyApplication.loginData?.contacts?.forEach {
            list.add("${it.name}    ${it.mobile}")
        }
        adapter!!.notifyDataSetChanged()
    }

    private fun initToolBar() {
        toolbar.title = "紧急联系人"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
