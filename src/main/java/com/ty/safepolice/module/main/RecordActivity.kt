/*
 * Records audio and plays it back through a bound RecordService, driving it over an AIDL interface
 * and updating the screen from its callbacks. onCreate checks permissions; then initView wires the
 * buttons and starts a one-second timer thread, and the activity binds the service. Once
 * connected, the listener is registered and recording is enabled. Service callbacks and timer
 * ticks arrive off the main thread, so they post messages to one Handler that changes state and
 * views. Back navigation hands the last finished recording's path, name and duration to the
 * caller, and onDestroy stops the timer, cancels active work and unbinds.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.service.RecordAidlInterface
import com.ty.safepolice.service.RecordService
import kotterknife.bindView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class RecordActivity : BaseActivity() {
    /**
     * Set only after bindService is called, so onDestroy unbinds just when a binding was made.
     */
    private var bindBound = false
    /**
     * Duration in milliseconds of the last completed recording, returned as "duration" on back; it
     * comes from the intent, is copied from timeLong by handler message 1 and is zeroed by cancel.
     */
    private var oldTime = 0L
    /**
     * Null until onServiceConnected, so every ?. call before then is skipped silently.
     */
    private var iService: RecordAidlInterface? = null
    /**
     * Callbacks on this stub run on binder threads, which is why they only post to handler.
     */
    private var iServiceListener = RecordListener()
    /**
     * Volatile so the timer loop sees the false written by onDestroy on the main thread; the loop
     * then exits within about one sleep.
     */
    @Volatile private var running = true
    // Whether the timer thread advances the recorded time
    @Volatile private var canAddTime = false
    private var timeLong = 0L
    /**
     * Each tick adds 1000 ms while canAddTime is set and asks the handler to redraw; three ticks
     * while recording give timeLong 3000, shown as "00:03".
     */
    private val mTheard = Thread {
        while (running) {
            Thread.sleep(1000)
            if (canAddTime) {
                timeLong += 1000
                handler.sendEmptyMessage(1000)
            }
        }
    }
    /**
     * A non-empty path means a recording exists to play back and to return on back press.
     */
    private var recordFilePath = ""
    // Recording state: 0 idle, 1 recording, 2 paused
    private var recordState = 0
    // Playback state: 0 stopped, 1 playing, 2 paused
    private var stPlaying = 0
    val context: Context = this
    private var fileName: String = ""
    /**
     * One instance is kept because unbindService must receive the same connection object that was
     * bound.
     */
    private val connect = connServcie()

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)

    val time: AppCompatTextView by bindView(R.id.record_time)

    val startBtn: ImageView by bindView(R.id.record_record_btn)

    val cancel: ImageView by bindView(R.id.record_cancel)

    val wancheng: ImageView by bindView(R.id.record_wancheng)

    val playing: ImageView by bindView(R.id.record_playing)

    val playingTxt: AppCompatTextView by bindView(R.id.record_playing_txt)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        // A caller may pass an earlier recording so the screen starts with its path, name and
        // duration (milliseconds, sent as an Int).
        recordFilePath = intent.getStringExtra("filePath")
        fileName = intent.getStringExtra("fileName")
        timeLong = intent.getIntExtra("duration", 0).toLong()
        oldTime = timeLong
        initToolBar()
        // All three permissions must already be granted; otherwise they are requested and
        // onRequestPermissionsResult repeats the same setup.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            initView()
            // BIND_AUTO_CREATE creates the service if needed; the start button stays disabled
            // until onServiceConnected.
            bindService(Intent(context, RecordService::class.java), connect, Context.BIND_AUTO_CREATE)
            bindBound = true
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                ),
                requestCode
            )
        }
    }

    /**
     * Property initializers run during construction, so this is 6 before onCreate reads it even
     * though it is declared below.
     */
    private val requestCode = 6

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Setup happens only if every requested permission came back granted; any denial leaves
        // the screen unwired and unbound.
        if (requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            initView()
            bindService(Intent(context, RecordService::class.java), connect, Context.BIND_AUTO_CREATE)
            bindBound = true
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The returned duration is oldTime, the last finished recording, not a recording still in
        // progress.
        if (recordFilePath.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra("filePath", recordFilePath)
            intent.putExtra("fileName", fileName)
            intent.putExtra("duration", oldTime.toInt())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun initToolBar() {
        toolbar.run {
            title = "录音"
            setSupportActionBar(this)
            setNavigationIcon(R.mipmap.back)
            // Navigation goes through onBackPressed so the toolbar arrow returns the same result
            // as the back key.
            setNavigationOnClickListener { onBackPressed() }
        }
    }

    private fun initView() {
        startBtn.isEnabled = false
        // Playback controls stay hidden until message 1 reports a finished recording.
        playing.visibility = View.INVISIBLE
        playingTxt.visibility = View.INVISIBLE
        // Service work is stopped only if active, then every recording and playback field is reset
        // and the time display redrawn as 00:00.
        cancel.setOnClickListener {
            try {
                if (recordState != 0) {
                    iService?.cancelRecord()
                }
                if (stPlaying != 0) {
                    iService?.stopPlay()
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            recordState = 0
            startBtn.setImageResource(R.mipmap.kaishiluyin)
            canAddTime = false
            timeLong = 0
            oldTime = 0
            stPlaying = 0
            recordFilePath = "cn"
            fileName = ""
            playing.setImageResource(R.mipmap.playing)
            playing.visibility = View.INVISIBLE
            playingTxt.visibility = View.INVISIBLE
            handler.sendEmptyMessage(1000)
        }
        // Only asks the service to finish; the UI switches back to idle later, when
        // onAudioRecordSuccess posts message 1.
        wancheng.setOnClickListener {
            if (recordState != 0) {
                try {
                    iService?.finishRecord()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                canAddTime = false
            }
        }
        // Recording state machine: 0 starts a new file, 1 pauses, 2 resumes; the return to 0 comes
        // from message 1.
        startBtn.setOnClickListener {
            when (recordState) {
                0 -> {
                    playing.visibility = View.INVISIBLE
                    playingTxt.visibility = View.INVISIBLE
                    playing.setImageResource(R.mipmap.playing)
                    // Any playback is stopped before a new recording begins.
                    if (stPlaying != 0) {
                        iService?.stopPlay()
                        stPlaying = 0
                    }
                    timeLong = 0
                    recordState = 1
                    startBtn.setImageResource(R.mipmap.ztly)
                    // The millisecond timestamp gives each recording its own file name.
                    fileName = "Myfun_${System.currentTimeMillis()}.wav"
                    try {
                        iService?.startRecord(fileName)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    canAddTime = true
                }
                1 -> {
                    recordState = 2
                    startBtn.setImageResource(R.mipmap.kaishiluyin)
                    try {
                        iService?.pauseRecord()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    canAddTime = false
                }
                2 -> {
                    recordState = 1
                    startBtn.setImageResource(R.mipmap.ztly)
                    try {
                        iService?.resumeRecord()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    canAddTime = true
                }
            }
        }
        // Playback state machine: 0 starts, 1 pauses, 2 resumes; state and icon change only if the
        // remote call did not throw, and message 2000 returns it to 0.
        playing.setOnClickListener {
            when (stPlaying) {
                0 -> {
                    try {
                        iService?.startPlay(recordFilePath)
                        stPlaying = 1
                        playing.setImageResource(R.mipmap.pause_play)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                1 -> {
                    try {
                        iService?.pausePlay()
                        stPlaying = 2
                        playing.setImageResource(R.mipmap.playing)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                2 -> {
                    try {
                        iService?.resumePlay()
                        stPlaying = 1
                        playing.setImageResource(R.mipmap.pause_play)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Started once here, since initView runs from only one of the two setup paths.
        mTheard.start()
        // For a recording passed in by the caller, message 1 shows the playback controls and
        // copies the passed duration into oldTime.
        if (recordFilePath.isNotEmpty()) {
            Message.obtain(handler, 1, recordFilePath).sendToTarget()
            handler.sendEmptyMessage(1000)
        }
    }

    // 1: recording finished, 1000: refresh elapsed time, 2000: playback finished
    private val handler = object : Handler() {
        // Created on the main thread, so this runs on the main looper and may touch views; field
        // updates from callbacks are applied here.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg!!.what) {
                // Ends the recording state: stores the file path, reveals playback controls and
                // keeps the elapsed time as the finished duration.
                1 -> {
                    recordFilePath = msg.obj.toString()
                    playing.visibility = View.VISIBLE
                    playingTxt.visibility = View.VISIBLE
                    recordState = 0
                    oldTime = timeLong
                    startBtn.setImageResource(R.mipmap.kaishiluyin)
                }
                // Formats the elapsed milliseconds as a UTC time of day, so 75000 shows "01:15"
                // in every time zone. Minutes roll over after 59:59.
                1000 -> time.text = SimpleDateFormat("mm:ss", Locale.SIMPLIFIED_CHINESE).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(timeLong)
                // Playback reached its end, so the play button returns to its start icon.
                2000 -> {
                    stPlaying = 0
                    playing.setImageResource(R.mipmap.playing)
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer loop.
        running = false
        try {
            if (recordState != 0) {
                iService?.cancelRecord()
            }
            if (stPlaying != 0) {
                iService?.stopPlay()
            }
            // The listener is removed before unbinding so the service stops calling back into this
            // activity.
            iService?.removeListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (bindBound) {
            unbindService(connect)
            bindBound = false
        }
        // Drops queued messages so none update views after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Holds the binder proxy for the service's lifetime and enables recording once it is
     * available.
     */
    inner class connServcie : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            this@RecordActivity.iService = null
            try {
                this@RecordActivity.iService?.removeListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // asInterface wraps the raw binder in the generated proxy for cross-process calls.
            this@RecordActivity.iService = RecordAidlInterface.Stub.asInterface(service)
            try {
                this@RecordActivity.iService?.addListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            startBtn.isEnabled = true
        }
    }

    /**
     * Translates service events into handler messages; the empty overrides ignore those events.
     */
    inner class RecordListener : RecordAidlLisenter.Stub() {
        override fun onPlayProgress(progress: Int) {
            // A progress of -1 is taken as the end of playback.
            if (progress == -1) {
                handler.sendEmptyMessage(2000)
            }
        }

        override fun onPlayMediaPrepared(totalTime: Int) {

        }

        override fun onAudioRecordSuccess(filePath: String?) {
            CommonUtils.printLog("RecordAct", filePath)
            // The path travels as msg.obj, and message 1 stores it on the main thread.
            Message.obtain(handler, 1, filePath).sendToTarget()
        }

        override fun onPlayStarted() {

        }

        override fun onPlayBufferingUpdate(percent: Int) {

        }
    }

}
