/*
 * Runs a three-step identity check in a pager of fragments, then either opens the main tab screen
 * or simply closes, depending on the act extra. onCreate builds the pager only if camera and
 * storage permissions are already held; otherwise it requests them, and the permission callback
 * builds the pager instead. Public methods let the pages store the ID card data and card id, move
 * the pager forward, toggle skipping and report face success. Both face success and skip end in
 * the same exit: for "login" it starts MainTabActivity and finishes LoginActivity through
 * ActivityStack, otherwise it only finishes.
 */
package com.ty.safepolice.module.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import com.ty.safepolice.R
import com.ty.safepolice.adapter.mine.AuthCheckAdapter
import com.ty.safepolice.base.ActivityStack
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.bean.IDCardDataBean
import com.ty.safepolice.fragment.other.AuthCheckFragmentOne
import com.ty.safepolice.fragment.other.AuthCheckFragmentThree
import com.ty.safepolice.fragment.other.AuthCheckFragmentTwo
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.util.PictureUtil
import com.ty.safepolice.view.ControlScrollViewPager
import kotterknife.bindView

class AuthenticationActivity : BaseActivity() {
    val context: Context = this

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val viewPager: ControlScrollViewPager by bindView(R.id.auth_view_pager)
    val label1: AppCompatTextView by bindView(R.id.auth_smrz_label)
    val label2: AppCompatTextView by bindView(R.id.auth_rlsb_label)
    val label3: AppCompatTextView by bindView(R.id.auth_tjcg_label)
    val img1: ImageView by bindView(R.id.auth_smrz_img)
    val img2: ImageView by bindView(R.id.auth_rlsb_img)
    val pagerList = ArrayList<Fragment>()
    var pagerAdapter: AuthCheckAdapter? = null
    /**
     * Request code 7 ties the permission request in onCreate to the check in
     * onRequestPermissionsResult.
     */
    val requestCode = 7
    private var pictureUtil: PictureUtil? = null
    private var cardDataBean: IDCardDataBean? = null
    private var mCardId: String? = null
    var cardFaceToken: String? = null
    private var act = ""
    /**
     * Set to true once nextStep reaches page 1.
     */
    var isTwoStep = false
    /**
     * Gates the skip menu item; nextStep clears it at page 2, and canSkip can set it either way.
     */
    private var isCanSkip: Boolean = true

    // Message 100 is sent once face verification succeeded
    private val handler = object : Handler() {
        override fun handleMessage(message: Message?) {
            super.handleMessage(message)
            when (message!!.what) {
                100 -> if (act == "login") {
                    startActivity(Intent(context, MainTabActivity::class.java).putExtra("toact", "login"))
                    ActivityStack.getInstance().finishByClass(LoginActivity::class.java)
                    finish()
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Valid only after initView has run, since that is the only place pictureUtil is assigned.
     */
    fun getPictureUtil(): PictureUtil = pictureUtil!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        // act picks the exit path used by skip and by the handler.
        act = intent.getStringExtra("act")
        initToolBar()
        // All four permissions must already be granted to build the pager now; if any one is
        // missing, all four are requested together.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initView()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS), requestCode)
        }
    }

    /**
     * initView runs only when the first two results are granted, READ_EXTERNAL_STORAGE and CAMERA
     * by the order of the request array in onCreate. Otherwise the pager is never built and
     * pictureUtil stays null.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            when {
                grantResults.size != 0 -> {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        initView()
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = "身份验证"
        setSupportActionBar(toolbar)
    }

    private fun initView() {
        // pictureUtil is created before the pages, so getPictureUtil works once the pager is set
        // up.
        pictureUtil = PictureUtil(this)
        pagerList.clear()
        pagerList.add(AuthCheckFragmentOne.newInstance())
        pagerList.add(AuthCheckFragmentTwo.newInstance())
        pagerList.add(AuthCheckFragmentThree.newInstance())
        pagerAdapter = AuthCheckAdapter(supportFragmentManager, pagerList)
        viewPager.adapter = pagerAdapter!!
        // With a limit of 1, the pages next to the current one are kept alive.
        viewPager.setOffscreenPageLimit(1)
        viewPager.currentItem = 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        CommonUtils.printLog("Code", "$requestCode||$resultCode")
        // Every result is forwarded to pictureUtil, whatever its request code.
        pictureUtil!!.onActivityResult(requestCode, resultCode, data)
    }

    fun setDataBean(bean: IDCardDataBean) {
        cardDataBean = bean
    }

    fun getDataBean(): IDCardDataBean? = cardDataBean

    /**
     * Example: nextStep(1) scrolls to the second page, sets isTwoStep, starts the face photo and
     * marks step two blue; nextStep(2) disables skipping and marks step three; nextStep(0) only
     * moves the pager.
     */
    fun nextStep(page: Int) {
        viewPager.setCurrentItem(page, true)
        if (page == 1) isTwoStep = true
        // The cast depends on initView adding AuthCheckFragmentTwo at index 1.
        if (page == 1) (pagerList[1] as AuthCheckFragmentTwo).takeFacePhoto()
        if (page == 1) {
            label2.setTextColor(resources.getColor(R.color.text_blue2))
            img2.setImageResource(R.mipmap.jincheng_h)
        }
        if (page == 2) {
            isCanSkip = false
            label3.setTextColor(resources.getColor(R.color.text_blue2))
        }
    }

    fun FaceSuccess() {
        // Posting message 100 runs the exit later on the handler's looper instead of inside this
        // call.
        handler.sendEmptyMessage(100)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.auth_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // A skip tap while isCanSkip is false is ignored; super is called in either case.
            R.id.auth_menu_skip -> if (isCanSkip) skip()
        }
        return super.onOptionsItemSelected(item)
    }

    fun setmCardId(token: String) {
        mCardId = token
    }

    fun getmCardId(): String? = mCardId

    fun canSkip(b: Boolean) {
        isCanSkip = b
    }

    /**
     * Uses the same exit logic as message 100 in the handler.
     */
    fun skip() {
        if (act == "login") {
            startActivity(Intent(context, MainTabActivity::class.java).putExtra("toact", "login"))
            ActivityStack.getInstance().finishByClass(LoginActivity::class.java)
            finish()
        } else {
            finish()
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The Back key is consumed, so the screen closes only through skip or a completed face
            // check.
            KeyEvent.KEYCODE_BACK -> return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending message 100, so a destroyed activity does not go on to start
        // MainTabActivity.
        handler.removeCallbacksAndMessages(null)
    }
}
