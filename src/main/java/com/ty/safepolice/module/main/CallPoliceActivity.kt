/*
 * Runs a five-second countdown that opens CallingActivity unless a four-digit password, checked by
 * the server, stops it first. onCreate asks for CALL_PHONE and, once it is held, builds the keypad
 * popup and starts MyDownTimer. Keypad presses, the timer's end and the network results all reach
 * one Handler, which reads and writes checkState. If the timer ends while a check is running, the
 * move to CallingActivity waits for the server's answer. A reply with code 200 cancels the timer
 * and closes the screen; other replies clear the entry or, if time has run out, proceed.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.SmsCodeBean

import java.io.IOException

import kotterknife.bindView
import okhttp3.FormBody

/**
 * 发起报警
 */
class CallPoliceActivity : BaseActivity() {

    /**
     * Stays null until the permission is granted, so the safe button does nothing before then.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * The four dots in the popup, one per entered digit; set by initPopupWindow and used by
     * onInput, which needs them to be non-null.
     */
    var passImgOne: ImageView? = null
    var passImgTwo: ImageView? = null
    var passImgThree: ImageView? = null
    var passImgFour: ImageView? = null

    // 1 while the password is being validated, 3 once the countdown has finished
    private var checkState:Int = 0

    val context: Context = this

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)

    val safeBtn: Button by bindView(R.id.cp_safe_btn)

    val countNumber: ImageView by bindView(R.id.cp_number_count)

    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    val requestCode = 5

    val downTimer = MyDownTimer()

    /**
     * Message codes: 1000 timer finished, 1001 digit pressed, 1002 redraw after a delete, 1006
     * network or parse failure, 1007 parsed server reply. Every state change happens here, on the
     * thread that created the handler.
     */
    val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 1000) {
                // While a check is running (state 1), the move is put off and state 3 records that
                // time ran out, so the 1006 or 1007 branch makes the move instead.
                if (checkState != 1) {
                    popupWindow?.dismiss()
                    startActivity(Intent(context, CallingActivity::class.java))
                    this@CallPoliceActivity.finish()
                }
                checkState = 3
            }else if (msg.what == 1001) {
                onNumberClick(msg.obj.toString())
            }else if (msg.what == 1002) { onInput() }else if (msg.what == 1006) {
                // On failure the password is kept, so a full four-digit entry blocks new digits
                // until the user deletes one.
                dismissWaitDialog()
                CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                if (checkState == 3) {
                    popupWindow?.dismiss()
                    startActivity(Intent(context, CallingActivity::class.java))
                    this@CallPoliceActivity.finish()
                }
                checkState = 0
            }else if (msg.what == 1007) {
                dismissWaitDialog()
                val bean = msg.obj as SmsCodeBean
                CommonUtils.showShortToast(context.applicationContext, bean.message)
                // 200 stops everything. 401 shows the login-conflict dialog without moving on. Any
                // other code moves on only if the timer already ended.
                if (bean.code == 200) {
                    backAct()
                }else if (bean.code == 401) {
                    showLoginConflictDialog()
                }else if (checkState == 3) {
                    popupWindow?.dismiss()
                    startActivity(Intent(context, CallingActivity::class.java))
                    this@CallPoliceActivity.finish()
                }
                // The popup was dismissed when the check started, so the user must tap the safe
                // button again to re-enter.
                passWord = ""
                onInput()
                checkState = 0
            }
        }
    }

    private var passWord = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_callpolice)
        initToolBar()
        initView()
        // The popup and timer start only when CALL_PHONE is held, either already or after the user
        // grants it below. If it is refused, neither ever starts.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), requestCode)
        }else {
            initPopupWindow()
            downTimer.start()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initPopupWindow()
            downTimer.start()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = "发起报警"
        setSupportActionBar(toolbar)
    }

    private fun initView() {
        // Only shows the popup. The countdown keeps running behind it.
        safeBtn.setOnClickListener { popupWindow?.showAtLocation(safeBtn, Gravity.CENTER, 0, 0) }
    }

    /**
     * Hides all dots, then shows one for each character entered. For example, "12" shows the first
     * two dots. Characters after the fourth have no dot.
     */
    private fun onInput() {
        passImgOne!!.visibility = View.INVISIBLE
        passImgTwo!!.visibility = View.INVISIBLE
        passImgThree!!.visibility = View.INVISIBLE
        passImgFour!!.visibility = View.INVISIBLE
        for (i in 0..passWord.length - 1) {
            when (i) {
                0 -> passImgOne!!.visibility = View.VISIBLE
                1 -> passImgTwo!!.visibility = View.VISIBLE
                2 -> passImgThree!!.visibility = View.VISIBLE
                3 -> passImgFour!!.visibility = View.VISIBLE
            }
        }
    }

    private fun initPopupWindow() {
        val popView = layoutInflater.inflate(R.layout.cp_pop, null)
        passImgOne = popView.findViewById(R.id.cp_pop_img1) as ImageView
        passImgTwo = popView.findViewById(R.id.cp_pop_img2) as ImageView
        passImgThree = popView.findViewById(R.id.cp_pop_img3) as ImageView
        passImgFour = popView.findViewById(R.id.cp_pop_img4) as ImageView
        val tvOne = popView.findViewById(R.id.cp_pop_one) as AppCompatTextView
        val tvTwo = popView.findViewById(R.id.cp_pop_two) as AppCompatTextView
        val tvThree = popView.findViewById(R.id.cp_pop_three) as AppCompatTextView
        val tvFour = popView.findViewById(R.id.cp_pop_four) as AppCompatTextView
        val tvFive = popView.findViewById(R.id.cp_pop_five) as AppCompatTextView
        val tvSix = popView.findViewById(R.id.cp_pop_six) as AppCompatTextView
        val tvSeven = popView.findViewById(R.id.cp_pop_seven) as AppCompatTextView
        val tvEight = popView.findViewById(R.id.cp_pop_eight) as AppCompatTextView
        val tvNine = popView.findViewById(R.id.cp_pop_nine) as AppCompatTextView
        val tvZero = popView.findViewById(R.id.cp_pop_zero) as AppCompatTextView
        val tvWarn = popView.findViewById(R.id.cp_pop_warn) as AppCompatTextView
        val ivDelete = popView.findViewById(R.id.cp_pop_delete) as ImageView

        // Created focusable and filling the screen, so it takes input while it is showing.
        popupWindow = PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)

        // Digits are posted to the handler rather than appended here, so they go through the same
        // queue as timer and network events.
        tvOne.setOnClickListener { Message.obtain(handler, 1001, "1").sendToTarget() }
        tvTwo.setOnClickListener { Message.obtain(handler, 1001, "2").sendToTarget() }
        tvThree.setOnClickListener { Message.obtain(handler, 1001, "3").sendToTarget() }
        tvFour.setOnClickListener { Message.obtain(handler, 1001, "4").sendToTarget() }
        tvFive.setOnClickListener { Message.obtain(handler, 1001, "5").sendToTarget() }
        tvSix.setOnClickListener { Message.obtain(handler, 1001, "6").sendToTarget() }
        tvSeven.setOnClickListener { Message.obtain(handler, 1001, "7").sendToTarget() }
        tvEight.setOnClickListener { Message.obtain(handler, 1001, "8").sendToTarget() }
        tvNine.setOnClickListener { Message.obtain(handler, 1001, "9").sendToTarget() }
        tvZero.setOnClickListener { Message.obtain(handler, 1001, "0").sendToTarget() }
        // Leaves the password flow and places the call at once, using the permission granted in
        // onCreate.
        tvWarn.setOnClickListener {
            popupWindow?.dismiss()
            call110()
        }
        ivDelete.setOnClickListener {
            // Ignored when the entry is already empty.
            if (passWord.length > 0) {
                passWord = passWord.substring(0, passWord.length - 1)
                handler.sendEmptyMessage(1002)
            }
        }

        // The literal has no alpha bits (0x00ffffff), so the background is fully transparent.
        val dw = ColorDrawable(0xffffff)
        popupWindow!!.setBackgroundDrawable(dw)
    }

    /**
     * Digits beyond four are dropped. The fourth digit immediately starts the server check.
     */
    private fun onNumberClick(number: String) {
        if (passWord.length < 4) {
            passWord += number
            onInput()
            if (passWord.length == 4) {
                sendCheckPass(passWord)
            }
        }
    }

    private fun call110() {
        // ACTION_CALL dials directly without showing the dialer, which is why CALL_PHONE must be
        // held.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:110")))
    }

    private fun sendCheckPass(pass: String) {
        // With no network, nothing changes: checkState stays as it is and the popup stays open
        // with all four digits entered.
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        }else {
            // Marks the check as running so a timer end during the request does not move on yet
            // (see the 1000 branch).
            checkState = 1
            popupWindow?.dismiss()
            showWaitDialog()
            val postData = FormBody.Builder()
            // The token field is filled from the stored uid.
            postData.add("password", pass).add("token", PreferenceStore.getInstance(context.applicationContext).uid)
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/validateSecurityPassword.json", postData, object : HttpClient.PostCallback {
                // Every outcome is sent to the handler as a message, so UI and state changes
                // happen on the handler's thread and not in the callback.
                override fun onFailure(e: IOException?) { handler.sendEmptyMessage(1006) }

                override fun onExpired(){}

                override fun onSuccess(content: String?) {
                    try {
                        val bean = Gson().fromJson(content, SmsCodeBean::class.java)
                        Message.obtain(handler, 1007, bean).sendToTarget()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        handler.sendEmptyMessage(1006)
                    }

                }
            })
        }
    }

    private fun backAct() {
        // The timer is cancelled first so its onFinish cannot send 1000 and open CallingActivity
        // after the screen closes.
        downTimer.cancel()
        this.finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is swallowed, so only a correct password (or placing the call) leaves the screen
        // before the countdown does.
        return if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        downTimer.cancel()
        popupWindow?.dismiss()
        // Drops queued messages, including late network replies, so they do not act on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Five seconds in one-second steps. onFinish always posts 1000, and backAct and onDestroy
     * cancel it.
     */
    inner class MyDownTimer : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            countNumber.setImageResource(R.mipmap.numb_zero)
            handler.sendEmptyMessage(1000)
        }

        override fun onTick(millisUntilFinished: Long) {
            // Whole seconds left, rounded down. For example, 3400 ms remaining gives 3 and shows
            // the three image.
            when (millisUntilFinished / 1000) {
                5L -> countNumber.setImageResource(R.mipmap.numb_five)
                4L -> countNumber.setImageResource(R.mipmap.numb_four)
                3L -> countNumber.setImageResource(R.mipmap.numb_three)
                2L -> countNumber.setImageResource(R.mipmap.numb_two)
                1L -> countNumber.setImageResource(R.mipmap.numb_one)
                0L -> countNumber.setImageResource(R.mipmap.numb_zero)
            }
        }
    }
}
