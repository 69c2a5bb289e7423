/*
 * Builds a two-tab help screen, with a send fragment and a receive fragment, and links the receive
 * tab to audio playback in a bound RecordService over AIDL. onCreate checks three runtime
 * permissions. Only once all three are held, either at once or after the request result, does
 * initView build the tabs and bind the service. On connection the activity registers
 * RecordListener, which forwards playback events to the fragment at index 1, while the public
 * play, pause, resume and seek methods send commands the other way through iService. onDestroy
 * stops playback, drops the listener and unbinds.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import com.ty.safepolice.R
import com.ty.safepolice.adapter.main.BoardTabAdapter
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.fragment.main.SendBoardFragment
import com.ty.safepolice.fragment.other.ReceiveBoardFragment
import com.ty.safepolice.service.RecordAidlInterface
import com.ty.safepolice.service.RecordService
import com.ty.safepolice.view.WarnDialog

import java.lang.reflect.Field

import kotterknife.bindView

class BoardActivity : BaseActivity() {

    private var tabAdapter: BoardTabAdapter? = null


    /**
     * Tags the permission request so onRequestPermissionsResult can tell its result from others.
     */
    private val requestCode: Int = 20

    val context: Context = this

    val toolbar: Toolbar by bindView(R.id.board_layout_toolbar)

    val tabLayout: TabLayout by bindView(R.id.board_layout)

    val viewPager: ViewPager by bindView(R.id.board_view_pager)

    /**
     * Stays empty until initView adds the send fragment at index 0 and the receive fragment at
     * index 1; acceptHelpDialog and every RecordListener callback cast fragments[1] to
     * ReceiveBoardFragment, so this order must hold.
     */
    private val fragments: ArrayList<Fragment> = ArrayList()

    private val serviceConnection = RecordServiceConnection()

    private var recordListener = RecordListener()

    /**
     * Set right after bindService is called rather than on connection, so onDestroy unbinds
     * whenever initView has run, even if the service never connected.
     */
    private var bound: Boolean = false

    /**
     * Null before onServiceConnected and after a disconnect; every call goes through ?. so
     * commands issued then are silently skipped.
     */
    private var iService: RecordAidlInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board)
        initToolBar()
        // A single missing permission is enough to re-request all three together.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO), requestCode)
        } else {
            initView()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            this.requestCode -> {
                // All three must be granted. A denial, or an empty array as when the request is
                // interrupted, leaves the screen without tabs and without the service binding.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    initView()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.board_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.board_menu_history -> {
                val intent = Intent(context, HistoryHelpActivity::class.java)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initToolBar() {
        toolbar.title = "一键求助"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        fragments.add(SendBoardFragment.newInstance())
        fragments.add(ReceiveBoardFragment.newInstance())
        tabAdapter = BoardTabAdapter(supportFragmentManager, fragments)
        viewPager.adapter = tabAdapter
        // With only two pages, a limit of 2 keeps both pages alive when the other one is on
        // screen.
        viewPager.offscreenPageLimit = 2
        viewPager.currentItem = 0
        tabLayout.setupWithViewPager(viewPager)
        setIndicator(tabLayout, 60, 60)

        bindService(Intent(context, RecordService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        bound = true
    }

    // Sets the left and right margins of every tab through the TabLayout's private tab strip
    private fun setIndicator(tabs: TabLayout, leftDip: Int, rightDip: Int) {
        val tabLayoutClass = tabs.javaClass
        // Reads the support TabLayout's private field by name; getDeclaredField throws
        // NoSuchFieldException if the library has no field called mTabStrip.
        val tabStrip: Field = tabLayoutClass.getDeclaredField("mTabStrip")
        tabStrip.isAccessible = true

        val layout = tabStrip.get(tabs) as LinearLayout

        // Converts dip to pixels and truncates: 60 dip at density 3.0 gives 180 px, and at density
        // 1.5 gives 90 px; the factor 1 leaves the value unchanged.
        val left = (1 * leftDip * displayMetrics.density).toInt()
        val right = (1 * rightDip * displayMetrics.density).toInt()

        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)

            child.setPadding(0, 0, 0, 0)

            // Width 0 with weight 1 splits the strip evenly among the tabs, and the margins are
            // then taken out of each tab's share.
            val params = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            params.leftMargin = left
            params.rightMargin = right

            child.layoutParams = params
            child.invalidate()
        }
    }

    /**
     * Each media method below forwards to the service only when it is connected, and logs a
     * RemoteException instead of letting it reach the caller.
     */
    fun stopMediaPlay() {
        try {
            iService?.stopPlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun pauseMediaPlay() {
        try {
            iService?.pausePlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun startMediaPlay(mediaUrl: String) {
        try {
            iService?.startPlay(mediaUrl)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun resumeMediaPlay() {
        try {
            iService?.resumePlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Passes both values to the service unchanged; unlike the methods above, a RemoteException
     * here is dropped without any log.
     */
    fun seekToService(progress: Int, maxPro: Int) {
        try {
            iService?.seekTo(progress, maxPro)
        } catch (e: RemoteException) {
        }
    }

    /**
     * Creates a new DisplayMetrics filled from the default display on every read.
     */
    val displayMetrics: DisplayMetrics
        get() {
            val metric = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metric)
            return metric
        }

    /**
     * The tapped position reaches ReceiveBoardFragment.acceptItem only when the user confirms;
     * cancelling does nothing.
     */
    fun acceptHelpDialog(position: Int) {
        showConfirmDialog("提醒", "确认接受该求助事件？", "确定", "取消", 1, false, GravityCompat.START, object : WarnDialog.WarnCallback {
            override fun onCommit() {
                (fragments[1] as ReceiveBoardFragment).acceptItem(position)
            }

            override fun onCancel() {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs while iService is still set, so the service stops playing and drops this listener
        // before the connection is released.
        try {
            iService?.stopPlay()
            iService?.removeListener(recordListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
    }


    /**
     * Receives playback callbacks from the service through the binder and passes each one to the
     * receive tab; recording success is ignored on this screen.
     */
    inner class RecordListener : RecordAidlLisenter.Stub() {
        override fun onAudioRecordSuccess(filePath: String?) {

        }

        override fun onPlayStarted() {
            (fragments[1] as ReceiveBoardFragment).onPlayStarted()
        }

        override fun onPlayMediaPrepared(totalTime: Int) {
            (fragments[1] as ReceiveBoardFragment).onPlayMediaPrepared(totalTime)
        }

        override fun onPlayBufferingUpdate(percent: Int) {
            (fragments[1] as ReceiveBoardFragment).onPlayBufferingUpdate(percent)
        }

        override fun onPlayProgress(progress: Int) {
            (fragments[1] as ReceiveBoardFragment).onPlayProgress(progress)
        }
    }


    inner class RecordServiceConnection : ServiceConnection {
        /**
         * Called when the service's process goes away, so removeListener may fail on a dead
         * binder; that failure is caught, and iService is cleared either way.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.removeListener(recordListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // asInterface gives a usable interface whether the service runs in this process or
            // another; the listener is registered right away, so progress events start arriving
            // from here on.
            iService = RecordAidlInterface.Stub.asInterface(service)
            try {
                iService?.addListener(recordListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }
}
