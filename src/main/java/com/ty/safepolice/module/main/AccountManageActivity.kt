/*
 * Shows the logged-in user's phone number in masked form and opens BindingNewPhoneActivity when
 * the change-phone row is tapped. The number is read from MyApplication.loginData in onResume
 * rather than onCreate, so the label is refreshed each time the screen returns to the front, such
 * as after the rebinding screen closes.
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.MyApplication
import kotterknife.bindView

/**
 * 账号管理：显示当前手机号，可更换绑定手机号
 */
class AccountManageActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val phoneText: AppCompatTextView by bindView(R.id.account_phone)
    val changePhone: LinearLayout by bindView(R.id.account_change_phone)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_manage)
        initToolBar()
        changePhone.setOnClickListener {
            startActivity(Intent(context, BindingNewPhoneActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // When loginData is null the label keeps its layout text; this check also guards the !! on
        // the next line.
        if (MyApplication.loginData != null) {
            phoneText.text = CommonUtils.maskPhoneNumber(MyApplication.loginData!!.user.mobile)
        }
    }

    private fun initToolBar() {
        toolbar.title = "账号管理"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
