/*
 * Runs the app's main screen: a ViewPager of three fragments bound to a TabLayout, a collapsing
 * app bar whose two rows of action buttons cross-fade, and a navigation drawer with the user's
 * profile and account entries. Login state is read each time from the stored uid in
 * PreferenceStore and from the cached MyApplication.loginData. When a gated button is tapped while
 * logged out, LoginActivity is started and pendingAction records the target, so onResume can open
 * that target on return. loadUserInfo fetches the profile when only the uid is known and posts its
 * results to a Handler, which refreshes the drawer and tells the first fragment to load.
 * AppService and push registration start only after the phone-state and location permissions are
 * granted, either in onCreate or in the permission callback.
 */
package com.ty.safepolice.module.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.WelcomeActivity
import com.ty.safepolice.adapter.main.MainTabAdapter
import com.ty.safepolice.base.ActivityStack
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.LoginJsonBean
import com.ty.safepolice.fragment.main.MainArrestFragment
import com.ty.safepolice.fragment.main.MainNewsFragment
import com.ty.safepolice.fragment.main.MainSpreadFragment
import com.ty.safepolice.module.login.LoginActivity
import com.ty.safepolice.service.AppService
import com.ty.safepolice.view.RoundImageView
import com.ty.safepolice.view.WarnDialog
import com.umeng.message.IUmengCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import kotterknife.bindView
import java.io.IOException
import okhttp3.FormBody

/**
 * Also serves as the shared click listener for the eight action buttons, which onClick tells apart
 * by view id.
 */
class MainTabActivity : BaseActivity() ,View.OnClickListener{

    /**
     * Taps on these four text tabs are handled only while toolbarLayout2 is at least 70% opaque;
     * see onClick.
     */
    val shTab by bindView<AppCompatTextView>(R.id.main_tab_sh)
    val bjTab by bindView<AppCompatTextView>(R.id.main_tab_bj)
    val jbTab by bindView<AppCompatTextView>(R.id.main_tab_jb)
    val qzTab by bindView<AppCompatTextView>(R.id.main_tab_qz)
    val tabLayout by bindView<TabLayout>(R.id.main_tab_layout)
    /**
     * The row that the app bar listener fades in as toolbarLayout2 fades out; its ImageView
     * buttons act only when its alpha is exactly 1.0f.
     */
    val toolbarLayout by bindView<LinearLayout>(R.id.toolbar2)
    val toolbarLayout2 by bindView<LinearLayout>(R.id.main_btns)
    /**
     * Counterparts of the four text tabs above; onClick gives each the same target as its matching
     * text tab.
     */
    val shTab1 by bindView<ImageView>(R.id.main_tool_sh)
    val bjTab1 by bindView<ImageView>(R.id.main_tool_bj)
    val jbTab1 by bindView<ImageView>(R.id.main_tool_jb)
    val qzTab1 by bindView<ImageView>(R.id.main_tool_qz)
    val slidingBtn by bindView<ImageView>(R.id.main_tool_cd)
    val barLayout by bindView<AppBarLayout>(R.id.main_bar_layout)
    /**
     * Scroll-to-top button, shown and hidden through setTopBtnVisibility; its click hides it and
     * calls backTop on the fragment selected by flag.
     */
    val upTitle by bindView<ImageView>(R.id.main_tab_up)
    /**
     * Reminder icon, made visible whenever the loaded safety score is below 100; tapping it opens
     * SafeClazzActivity.
     */
    val tiXing by bindView<ImageView>(R.id.main_tab_tx)

    private lateinit var toolbar: Toolbar
    private lateinit var pagerAdapter:MainTabAdapter
    private lateinit var viewPager: ViewPager
    /**
     * Read only once, as the first page given to the ViewPager in onCreate.
     */
    private var currentItem: Int = 0
    private lateinit var headImage: RoundImageView
    private lateinit var userPhone: AppCompatTextView
    private lateinit var safeLevel: AppCompatTextView
    private lateinit var exitButton: AppCompatTextView
    private lateinit var loginLayout: LinearLayout
    private lateinit var unloginLayout: LinearLayout
    /**
     * Assigned in onCreate after the drawer listeners are set, so every use goes through a safe
     * call.
     */
    private var pushAgent: PushAgent? = null
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made in
     * onCreate.
     */
    private val permissionRequestCode = 100
    /**
     * Refers to this activity, so the anonymous listeners can build intents without qualifying
     * this.
     */
    val context:Context = this
    /**
     * Selects the fragment that the up button scrolls back: 1, 2 and 3 map to fragments 0, 1 and
     * 2; with 0 or any other value a click only hides the button.
     */
    private var flag = 0
    /**
     * The message-center menu item; it stays null until onCreateOptionsMenu runs, so earlier icon
     * updates through menuT? do nothing.
     */
    var menuT: MenuItem? = null
    /**
     * Time of the last back press that showed the exit toast, used by onKeyDown's 2000 ms window;
     * 0 means no press yet.
     */
    private var lastBackPressTime:Long = 0
    // Action to continue in onResume once the user has logged in
    private var pendingAction = ""
    /**
     * Order matters: index 0 is cast to MainNewsFragment, 1 to MainArrestFragment and 2 to
     * MainSpreadFragment in the handler and in the up-button click.
     */
    private val fragments = ArrayList<Fragment>()

    @SuppressLint("HandlerLeak")
    private val handler = object :Handler(){
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 20) {
                // obj is the boxed Boolean from Message.obtain, read back through
                // toString().toBoolean(); the score checks further down set tiXing again, so their
                // result is the one that stays.
                if(msg.obj.toString().toBoolean()) {
                    tiXing.visibility = View.GONE
                }else{
                    tiXing.visibility = View.VISIBLE
                }
                // Shown here because by the time message 20 arrives a profile has been loaded for
                // the stored uid.
                exitButton.visibility = View.VISIBLE
                userPhone.text = CommonUtils.maskPhoneNumber(MyApplication.loginData!!.user.mobile)
                Glide.with(this@MainTabActivity).load("http://images.cdn.example/"+MyApplication.loginData!!.user.headUrl+"?imageView2/0/q/60|imageslim")
                        .centerCrop().placeholder(R.mipmap.grzx_touxiang).into(headImage)
                // Score bands: 100 or more is high, 60 to 99 is medium and below 60 is low; for
                // example 75 gives the medium text and shows the reminder icon.
                if(MyApplication.loginData!!.grade.score >= 100) {
                    safeLevel.text = "安全等级：高"
                    tiXing.visibility = View.GONE
                }else if(MyApplication.loginData!!.grade.score >= 60) {
                    safeLevel.text = "安全等级：中，请完善"
                    tiXing.visibility = View.VISIBLE
                }else {
                    safeLevel.text = "安全等级：低，请完善"
                    tiXing.visibility = View.VISIBLE
                }
                // A flagNews of exactly "1" picks the icon with the unread mark; any other value
                // picks the plain one.
                if(MyApplication.loginData!!.user.flagNews == "1")
                    menuT?.setIcon(R.mipmap.xiaoxi_you)
                else
                    menuT?.setIcon(R.mipmap.xiaoxi_wu)
            }else if(msg.what == 30){
                (fragments[0] as MainNewsFragment).mainToGetData()
            }else if(msg.what == 40){
                // The session is cleared before WelcomeActivity starts, so that screen sees no uid
                // and no loginData; this activity itself is not finished here.
                val intent = Intent(context,WelcomeActivity::class.java).putExtra("other","true")
                PreferenceStore.getInstance(context.applicationContext).clear()
                MyApplication.loginData = null
                startActivity(intent)
            }
        }
    }


    /**
     * Builds the tabs, pager and drawer with their listeners, sets the exit button from the stored
     * uid, then either starts AppService and push setup or asks for permissions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null) {
            // A "toact" extra equal to "notify" opens NotifyMessageActivity at once; the rest of
            // the setup still runs, so this screen is created underneath it.
            val toact = intent.getStringExtra("toact")
            if (!toact.isNullOrEmpty()) {
                if(toact == "notify"){
                  startActivity(Intent(context,NotifyMessageActivity::class.java))
                }
            }
        }
        setContentView(R.layout.activity_main_tab)
        toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.title = resources.getString(R.string.app_name)
        setSupportActionBar(toolbar)
        // Runs after the layout and action bar are set, before the drawer is wired.
        ActivityStack.getInstance().finishByClass(WelcomeActivity::class.java)

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        val toggle = ActionBarDrawerToggle(
                this, drawer,toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        // The toggle's own drawer icon is turned off and replaced by a custom navigation icon
        // whose click opens the drawer directly; the toggle stays registered as the drawer
        // listener.
        toggle.setDrawerIndicatorEnabled(false)
        toolbar.setNavigationIcon(R.mipmap.gerenzhongxin)
        toolbar.setNavigationOnClickListener { drawer.openDrawer(Gravity.START) }
        toggle.syncState()
        val navView: NavigationView = findViewById(R.id.nav_view) as NavigationView

        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())

        // Insertion order here fixes the indices the casts elsewhere rely on.
        fragments.add(MainNewsFragment.newInstance())
        fragments.add(MainArrestFragment.newInstance())
        fragments.add(MainSpreadFragment.newInstance())

        val fm = this.supportFragmentManager
        pagerAdapter = MainTabAdapter(fm,fragments)
        viewPager = findViewById(R.id.main_tab_pager) as ViewPager
        viewPager.adapter = pagerAdapter
        viewPager.currentItem = currentItem
        // With three pages, a limit of 2 keeps every page created whichever one is current.
        viewPager.offscreenPageLimit = 2

        tabLayout.setupWithViewPager(viewPager)
        // 30 dp on both sides of every tab; this runs after setupWithViewPager, which rebuilds the
        // tabs from the adapter, so the margins land on the tab views that are finally shown.
        setIndicator(tabLayout,30,30)
        initListeners()

        // The drawer's widgets live in the NavigationView's first header view, not in the activity
        // layout, so they are looked up there.
        val leftView = navView.getHeaderView(0)
        val login = leftView.findViewById(R.id.main_nav_login) as AppCompatTextView
        val safePass = leftView.findViewById(R.id.main_nav_aqmm) as AppCompatTextView
        val emergently = leftView.findViewById(R.id.main_nav_jjda) as AppCompatTextView
        val system = leftView.findViewById(R.id.main_nav_xtsz) as AppCompatTextView
        val help = leftView.findViewById(R.id.main_nav_help) as AppCompatTextView
        val emergencyNumber = leftView.findViewById(R.id.main_nav_jjlxr) as AppCompatTextView
        headImage = leftView.findViewById(R.id.main_head_img) as RoundImageView
        userPhone = leftView.findViewById(R.id.main_user_phone) as AppCompatTextView
        safeLevel = leftView.findViewById(R.id.main_safe_clazz) as AppCompatTextView
        exitButton = leftView.findViewById(R.id.main_nav_exit) as AppCompatTextView
        loginLayout = leftView.findViewById(R.id.main_user_login_layout) as LinearLayout
        unloginLayout = leftView.findViewById(R.id.main_user_unlogin_layout) as LinearLayout
        // Only starts LoginActivity and records pendingAction; the drawer stays open, and the
        // matching branch in onResume just switches the header to its logged-in layout.
        login.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                pendingAction = "登录"
            }
        })
        emergencyNumber.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                // A non-empty stored uid counts as logged in; if loginData is still null, for
                // example while loadUserInfo is pending, AddNewContactActivity opens instead of
                // the contact list.
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!= null && MyApplication.loginData!!.contacts.size != 0)
                        startActivity(Intent(context,ContactsActivity::class.java))
                    else
                        startActivity(Intent(context,AddNewContactActivity::class.java))
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "紧急联系人"
                }
                drawer.closeDrawer(Gravity.START)
            }
        })
        safePass.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()){
                    // With no loaded profile or an empty securityCode, the user is sent to set a
                    // password; otherwise to confirm the one already set.
                    if(MyApplication.loginData!= null  &&  MyApplication.loginData!!.user.securityCode != "")
                        startActivity(Intent(context,AffirmSafePassActivity::class.java))
                    else
                        startActivity(Intent(context,SafePassWordActivity::class.java).putExtra("act","main_act"))
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction =  "安全密码"
                }
                drawer.closeDrawer(Gravity.START)
            }

        })
        emergently.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()){
                    startActivity(Intent(context,FirstAidActivity::class.java))
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction =  "急救档案"
                }
                drawer.closeDrawer(Gravity.START)
            }

        })
        system.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty())
                    startActivity(Intent(context,SystemSettingActivity::class.java))
                else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction =  "系统设置"
                }
                drawer.closeDrawer(Gravity.START)
            }
        })
        help.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(context,HelpBookActivity::class.java))
                drawer.closeDrawer(Gravity.START)
            }
        })
        // Logout waits for the removeAlias callback and goes on whatever isSuccess is: it clears
        // PreferenceStore and loginData, opens WelcomeActivity and finishes this activity. With no
        // stored uid it only closes the drawer.
        exitButton.setOnClickListener(object: OnClickListener{
            override fun onClick(v: View?) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()){
                   pushAgent?.removeAlias(PreferenceStore.getInstance(context.applicationContext).uid,"MYFUN", object :
                        UTrack.ICallBack {
                        override fun onMessage(isSuccess: Boolean, message: String?) {
                            PreferenceStore.getInstance(context.applicationContext).clear()
                            MyApplication.loginData = null
                            startActivity(Intent(context,WelcomeActivity::class.java))
                            finish()
                        }
                    })
                    drawer.closeDrawer(Gravity.START)
                }else{
                    drawer.closeDrawer(Gravity.START)
                }
            }
        })
        // Opens the safety-grade screen whether or not a user is logged in.
        safeLevel.setOnClickListener( object : OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(context,SafeClazzActivity::class.java))
                drawer.closeDrawer(Gravity.START)
            }
        })
        // Initial exit-button state; onResume repeats the same check. INVISIBLE rather than GONE
        // keeps the button's space in the header layout.
        val token = PreferenceStore.getInstance(context.applicationContext).uid
        if(token.isNullOrEmpty()){
            exitButton.visibility = View.INVISIBLE
        }else{
            exitButton.visibility = View.VISIBLE
        }
        pushAgent  = PushAgent.getInstance(context.applicationContext)
        // AppService and push are set up here only when all three permissions are already granted;
        // the request below also asks for WRITE_EXTERNAL_STORAGE, which this check does not test.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED){
            startService(Intent(context,AppService::class.java))
            pushAgent?.setDebugMode(true)
            val token = PreferenceStore.getInstance(context.applicationContext).uid
            if(!token.isNullOrEmpty()){
                // With the stored notify setting on, push is enabled and on success the uid is
                // added as an exclusive alias of type "MYFUN"; with it off, push is disabled and
                // both results are ignored.
                if(PreferenceStore.getInstance(applicationContext).isNotify){
                    pushAgent?.enable(object : IUmengCallback {
                        override fun onSuccess() {
                            CommonUtils.printLog("MainTab","enable:onSuccess")
                            PushAgent.getInstance(context.applicationContext).addExclusiveAlias(PreferenceStore.getInstance(context.applicationContext).uid,"MYFUN", UTrack.ICallBack { _, _ -> })
                        }

                        override fun onFailure(s: String, s1: String) {
                            CommonUtils.printLog("MainTab","enable:onFailure")
                        }
                    })
                }else{
                    pushAgent?.disable(object : IUmengCallback {
                        override fun onSuccess() {
                        }

                        override fun onFailure(s: String, s1: String) {
                        }
                    })
                }
            }
        }else{
            // The answer comes back to onRequestPermissionsResult with permissionRequestCode.
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_PHONE_STATE",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE"), permissionRequestCode)
        }
    }

    /**
     * Repeats the service and push setup from onCreate, gated only on grantResults[0], which is
     * READ_PHONE_STATE in the order requested; an empty array, as after a cancelled request,
     * starts nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startService(Intent(context,AppService::class.java))
                pushAgent?.setDebugMode(true)
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()){
                    if(PreferenceStore.getInstance(applicationContext).isNotify){
                        pushAgent?.enable(object : IUmengCallback {
                            override fun onSuccess() {
                                CommonUtils.printLog("MainTab","enable:onSuccess")
                                PushAgent.getInstance(context.applicationContext).addExclusiveAlias(PreferenceStore.getInstance(context.applicationContext).uid,"MYFUN", UTrack.ICallBack { _, _ -> })
                            }

                            override fun onFailure(s: String, s1: String) {
                                CommonUtils.printLog("MainTab","enable:onFailure")
                            }
                        })
                    }else{
                        pushAgent?.disable(object : IUmengCallback {
                            override fun onSuccess() {
                            }

                            override fun onFailure(s: String, s1: String) {
                            }
                        })
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    /**
     * Runs on every return, including coming back from LoginActivity: it sets the header for the
     * current login state, fills it from loginData or starts loadUserInfo, and then replays
     * pendingAction.
     */
    override fun onResume() {
        super.onResume()
        val token = PreferenceStore.getInstance(context.applicationContext).uid
        if(!token.isNullOrEmpty()){
            loginLayout.visibility = View.VISIBLE
            unloginLayout.visibility = View.GONE
            exitButton.visibility = View.VISIBLE
        }else{
            loginLayout.visibility = View.GONE
            unloginLayout.visibility = View.VISIBLE
            exitButton.visibility = View.INVISIBLE
        }
        // When only the uid is known, the header is filled later by handler message 20 once
        // loadUserInfo succeeds.
        if(!token.isNullOrEmpty()){
            if(MyApplication.loginData!=null){
                userPhone.text = CommonUtils.maskPhoneNumber(MyApplication.loginData!!.user.mobile)
                Glide.with(this).load("http://images.cdn.example/"+MyApplication.loginData!!.user.headUrl+"?imageView2/0/q/60|imageslim")
                        .centerCrop().placeholder(R.mipmap.grzx_touxiang).into(headImage)
                if(MyApplication.loginData!!.grade.score >= 100) {
                    safeLevel.text = "安全等级：高"
                    tiXing.visibility = View.GONE
                }else if(MyApplication.loginData!!.grade.score >= 60) {
                    safeLevel.text = "安全等级：中，请完善"
                    tiXing.visibility = View.VISIBLE
                }else {
                    safeLevel.text = "安全等级：低，请完善"
                    tiXing.visibility = View.VISIBLE
                }
                if(MyApplication.loginData!!.user.flagNews == "1")
                    menuT?.setIcon(R.mipmap.xiaoxi_you)
                else
                    menuT?.setIcon(R.mipmap.xiaoxi_wu)
            }else{
                loadUserInfo()
            }
            // For example, tapping the report button while logged out stores "举报"; after a login,
            // onResume opens CameraReportActivity if the score is at least 100, or the safety
            // dialog otherwise. If loginData is still loading at that moment, the score check
            // fails and the dialog shows.
            when (pendingAction) {
                "举报" -> if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                    startActivity(Intent(context,CameraReportActivity::class.java).putExtra("headName","速拍举报").putExtra("act",""))
                else
                    showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                            Gravity.START,object : WarnDialog.WarnCallback {
                        override fun onCommit() {
                            startActivity(Intent(context,SafeClazzActivity::class.java))
                        }

                        override fun onCancel() {

                        }
                    })
                "守护" -> startActivity(Intent(context,GuardActivity::class.java))
                "报警" -> if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                    startActivity(Intent(context,CallPoliceActivity::class.java))
                else
                    showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                            Gravity.START,object : WarnDialog.WarnCallback {
                        override fun onCommit() {
                            startActivity(Intent(context,SafeClazzActivity::class.java))
                        }

                        override fun onCancel() {

                        }
                    })
                "求助" -> if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                    startActivity(Intent(context,BoardActivity::class.java))
                else
                    showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                            Gravity.START,object : WarnDialog.WarnCallback {
                        override fun onCommit() {
                            startActivity(Intent(context,SafeClazzActivity::class.java))
                        }

                        override fun onCancel() {

                        }
                    })
                "登录" -> {
                    // Only switches the header layouts; the profile fields were already filled
                    // above or are filled by loadUserInfo.
                    loginLayout.visibility = View.VISIBLE
                    unloginLayout.visibility = View.GONE
                    exitButton.visibility = View.VISIBLE
                }
                "紧急联系人" -> if(MyApplication.loginData!= null && MyApplication.loginData!!.contacts.size !=0)
                    startActivity(Intent(context,ContactsActivity::class.java))
                else
                    startActivity(Intent(context,AddNewContactActivity::class.java))
                "安全密码" ->if(MyApplication.loginData!= null  &&  MyApplication.loginData!!.user.securityCode != "")
                    startActivity(Intent(context,AffirmSafePassActivity::class.java))
                else
                    startActivity(Intent(context,SafePassWordActivity::class.java).putExtra("act","main_act"))
                "急救档案" ->  startActivity(Intent(context,FirstAidActivity::class.java))
                "消息中心" ->  startActivity(Intent(context,NotifyMessageActivity::class.java))
                "系统设置" ->  startActivity(Intent(context,SystemSettingActivity::class.java))
            }
        }
        // Reset outside the uid check, so an action still pending when the user comes back logged
        // out is dropped, not replayed on a later resume.
        pendingAction = ""
    }

    /**
     * Wires the eight action buttons to onClick, then the drawer button, the app bar fade, the up
     * button and the reminder icon.
     */
    private fun initListeners() {
        shTab.setOnClickListener(this)
        bjTab.setOnClickListener(this)
        jbTab.setOnClickListener(this)
        qzTab.setOnClickListener(this)
        shTab1.setOnClickListener(this)
        bjTab1.setOnClickListener(this)
        jbTab1.setOnClickListener(this)
        qzTab1.setOnClickListener(this)
        // Toggles the drawer; the layout is looked up on each click instead of being kept in a
        // field.
        slidingBtn.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
                if(drawerLayout.isDrawerOpen(Gravity.START)){
                    drawerLayout.closeDrawer(Gravity.START)
                }else{
                    drawerLayout.openDrawer(Gravity.START)
                }
            }

        })
        // Cross-fades the collapsed toolbar buttons and the expanded button row while the app bar scrolls
        barLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // verticalOffset is 0 with the bar fully expanded and grows more negative as it
            // collapses; only toolbar.minimumHeight plus 25 dp of scroll is used as the fade
            // range.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                CommonUtils.printLog("addOnOffsetChangedListener",verticalOffset.toString()+"|----|"+toolbar.minimumHeight.toString()+"|———|"+ CommonUtils.dp2px(context,30f))
                // alpha = 1 - |offset| / (minimumHeight + 25 dp in px); for example with
                // minimumHeight 168 px and a density of 3 the range is 243 px, so an offset of
                // -121.5 gives 0.5.
                val f = verticalOffset *1.0f
                toolbarLayout2.alpha= 1-Math.abs(f/(toolbar.minimumHeight+CommonUtils.dp2px(context,25f)))
                // The rows swap only when the computed alpha is exactly 0.0f; for any other value
                // toolbarLayout stays at 0 and the expanded row stays visible.
                if(toolbarLayout2.alpha == 0.0f){
                    toolbarLayout.alpha = 1.0f
                    toolbarLayout2.visibility = View.INVISIBLE
                }else{
                    toolbarLayout.alpha = 0.0f
                    toolbarLayout2.visibility = View.VISIBLE
                }
            }

        })
        upTitle.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View?) {
                // Hides itself before the fragment scrolls back; the fragment can show it again
                // through setTopBtnVisibility.
                upTitle.visibility = View.GONE
                when (flag) {
                    1 -> (fragments[0] as MainNewsFragment).backTop()
                    2 -> (fragments[1] as MainArrestFragment).backTop()
                    3 -> (fragments[2] as MainSpreadFragment).backTop()
                }
            }

        })
        tiXing.setOnClickListener(object: OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(context,SafeClazzActivity::class.java))
            }

        })
    }

    /**
     * Takes a View visibility constant and the 1-to-3 fragment number the up button should act on;
     * flag keeps that value until the next call.
     */
    fun setTopBtnVisibility(visibility:Int,flag:Int){
        upTitle.visibility = visibility
        this.flag = flag
    }

    /**
     * Does nothing unless loginData is null and a uid is stored. It posts the uid as the "token"
     * form field and answers only through handler messages, so nothing here touches views
     * directly.
     */
    private fun loadUserInfo(){
        if(MyApplication.loginData== null){
            val token = PreferenceStore.getInstance(context.applicationContext).uid
            if(!token.isNullOrEmpty()) {
                val body = FormBody.Builder()
                body.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
                HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/passport/search.json", body, object : HttpClient.PostCallback {
                    override fun onSuccess(result: String) {
                        try {
                            val responseData = Gson().fromJson(result, LoginJsonBean::class.java)
                            // Code 200 caches the profile in MyApplication and PreferenceStore and
                            // sends message 20; 401 sends 40; any other code only falls through to
                            // message 30.
                            if (responseData.code == 200) {
                                val data = responseData.data
                                val user = data.user
                                MyApplication.loginData = data
                                // The server's user.token replaces the stored uid, so later login
                                // checks and alias calls use that value.
                                PreferenceStore.getInstance(context.applicationContext).uid = user.token
                                PreferenceStore.getInstance(context.applicationContext).setUserJson(result)
                                PreferenceStore.getInstance(context.applicationContext).safeClass = data.grade.score
                                PreferenceStore.getInstance(context.applicationContext).isNotify = user.newsPushStatus
                                // obj is the Boolean result of score >= 100, which the handler
                                // uses to set tiXing.
                                Message.obtain(handler, 20,data.grade.score >= 100).sendToTarget()
                            }else if(responseData.code == 401 ){
                                handler.sendEmptyMessage(40)
                            }
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                        // Sent after every onSuccess, including parse errors, 401 and other codes,
                        // so the news fragment loads whatever the profile result was.
                        handler.sendEmptyMessage(30)
                    }
                    override fun onFailure(e: IOException?) {
                        // A failed request still lets the news fragment load; onExpired below
                        // sends no message at all.
                        handler.sendEmptyMessage(30)
                    }
                    override fun onExpired() {
                    }
                })
            }
        }
    }

    /**
     * Collapsed-row ImageViews act only while toolbarLayout.alpha is exactly 1.0f, and
     * expanded-row tabs only while toolbarLayout2.alpha is at least 0.7f, so only the row being
     * shown responds; with toolbarLayout2 at 0.5, taps on either row do nothing. Logged-out taps
     * start LoginActivity and set pendingAction; logged-in taps on 报警, 举报 and 求助 also need a score
     * of at least 100, or the safety dialog appears.
     */
    override fun onClick(v: View?){
        when (v!!.id){
            // Guard opens for any logged-in user, with no score check.
            R.id.main_tool_sh ->if(toolbarLayout.alpha == 1.0f){
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty())
                    startActivity(Intent(context,GuardActivity::class.java))
                else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "守护"
                }
            }
            R.id.main_tool_bj ->if(toolbarLayout.alpha == 1.0f){
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                        startActivity(Intent(context,CallPoliceActivity::class.java))
                    else
                        showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                                Gravity.START,object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                startActivity(Intent(context,SafeClazzActivity::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "报警"
                }
            }
            R.id.main_tool_jb ->if(toolbarLayout.alpha == 1.0f){
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                        startActivity(Intent(context,CameraReportActivity::class.java).putExtra("headName","速拍举报").putExtra("act",""))
                    else
                        showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                                Gravity.START,object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                startActivity(Intent(context,SafeClazzActivity::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "举报"
                }
            }
            R.id.main_tool_qz ->if(toolbarLayout.alpha == 1.0f){
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                        startActivity(Intent(context,BoardActivity::class.java))
                    else
                        showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                                Gravity.START,object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                startActivity(Intent(context,SafeClazzActivity::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "求助"
                }
            }
            // The 0.7 threshold lets the expanded row respond through the early part of its fade.
            R.id.main_tab_sh -> if(toolbarLayout2.alpha >= 0.7f) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if (!token.isNullOrEmpty())
                    startActivity(Intent(context, GuardActivity::class.java))
                else {
                    startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
                    pendingAction = "守护"
                }
            }
            R.id.main_tab_bj -> if(toolbarLayout2.alpha >= 0.7f) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                        startActivity(Intent(context,CallPoliceActivity::class.java))
                    else
                        showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                                Gravity.START,object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                startActivity(Intent(context,SafeClazzActivity::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "报警"
                }
            }
            // Same target and extras as the collapsed-row report button.
            R.id.main_tab_jb -> if(toolbarLayout2.alpha >= 0.7f) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100) {
                        startActivity(Intent(context, CameraReportActivity::class.java)
                                .putExtra("headName","速拍举报")
                                .putExtra("act",""))
                    }
                    else
                        showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                                Gravity.START,object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                startActivity(Intent(context,SafeClazzActivity::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "举报"
                }
            }
            R.id.main_tab_qz -> if(toolbarLayout2.alpha >= 0.7f) {
                val token = PreferenceStore.getInstance(context.applicationContext).uid
                if(!token.isNullOrEmpty()) {
                    if(MyApplication.loginData!=null && MyApplication.loginData!!.grade.score >= 100)
                        startActivity(Intent(context,BoardActivity::class.java))
                    else
                        showConfirmDialog(null,"使用该功能需要您先提高安全等级，完善安全等级内的设置！","去完善","取消",1,false,
                                Gravity.START,object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                startActivity(Intent(context,SafeClazzActivity::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                }else{
                    startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                    pendingAction = "求助"
                }
            }
        }
    }

    /**
     * Closes an open drawer first; for the hardware back key with the drawer closed, onKeyDown
     * consumes the press first and applies the double-press rule.
     */
    override fun onBackPressed() {
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            exitApp()
        }
    }

    /**
     * Keeps the message item in menuT so the handler and onResume can change its icon later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_tab, menu)
        menuT = menu.findItem(R.id.action_settings)
        // The same flagNews rule as in the handler and onResume, needed because the menu can be
        // built after those have run while menuT was still null.
        if(MyApplication.loginData!=null && MyApplication.loginData!!.user.flagNews == "1")
            menuT?.setIcon(R.mipmap.xiaoxi_you)
        else
            menuT?.setIcon(R.mipmap.xiaoxi_wu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        // The message item opens the message center, or LoginActivity with pendingAction "消息中心"
        // when no uid is stored.
        if (id == R.id.action_settings) {
            val token = PreferenceStore.getInstance(context.applicationContext).uid
            if(!token.isNullOrEmpty())
                startActivity(Intent(context,NotifyMessageActivity::class.java))
            else{
                startActivity(Intent(context,LoginActivity::class.java).putExtra("act","main"))
                pendingAction =  "消息中心"
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Sets the tab indicator margins through the TabLayout's private tab strip
    private fun setIndicator(tabs:TabLayout,leftDip:Int,rightDip:Int){
        // getDeclaredField throws NoSuchFieldException if TabLayout has no field named
        // "mTabStrip"; setting isAccessible is what allows reading it while private.
        val tabStrip = tabs.javaClass.getDeclaredField("mTabStrip")
        tabStrip.isAccessible = true
        val ll_tab = tabStrip.get(tabs) as LinearLayout
        // dp to px: with a density of 3.0, 30 dp gives 90 px on each side.
        val left = (getDisplayMetrics().density * leftDip)
        val right = (getDisplayMetrics().density * rightDip)
        // The strip holds one child view per tab, so every tab gets the same margins.
        for (i in 0..ll_tab.childCount-1){
            val child = ll_tab.getChildAt(i)
            child.setPadding(0, 0, 0, 0)
            // Width 0 with weight 1 gives each tab an equal share of the strip; the margins then
            // narrow each tab view by left + right px.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
            params.leftMargin = left.toInt()
            params.rightMargin = right.toInt()
            child.layoutParams = params
            child.invalidate()
        }
    }

    /**
     * Builds fresh metrics from the default display on every call; setIndicator calls it twice.
     */
    fun getDisplayMetrics(): DisplayMetrics {
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        return metric
    }

    /**
     * Drops messages already queued on the handler and stops the AppService started in onCreate or
     * in the permission callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        stopService(Intent(context,AppService::class.java))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Double press to exit: the first press at time t shows the toast and stores t; a second
        // press within 2000 ms calls exitApp, while a later one only shows the toast again and
        // restarts the window. Because lastBackPressTime starts at 0, the first press never exits.
        // With the drawer open, the key goes to the default handling, which reaches onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK && !(findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(Gravity.START)){
            if(System.currentTimeMillis() - lastBackPressTime < 2000){
                exitApp()
            }else{
                lastBackPressTime = System.currentTimeMillis()
                CommonUtils.showShortToast(context.applicationContext,"再按一次，退出程序")
            }
            return true
        }else{
            return super.onKeyDown(keyCode, event)
        }
    }

}
