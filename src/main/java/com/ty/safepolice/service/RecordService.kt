/*
 * Bound service that records microphone audio into the app's record folder and plays files or URLs
 * with MediaPlayer, reporting events to registered AIDL listeners. MyBind forwards recording calls
 * to AudioRecorder and playback calls to the play methods here, and all results go back through
 * sendToClient. Playback state is the player together with the prepared flag: pause, resume and
 * seek act only once the player is prepared, and stopPlay resets both. A self-rescheduling task on
 * a main-looper handler reports the position while audio plays, and onAudioRecordSuccess is sent
 * when a recording is finished.
 */
package com.ty.safepolice.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.ty.safepolice.base.printLog
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.util.record.RecordFileListener
import java.io.File
import java.io.FileOutputStream

/**
 * 录音和播放服务（bindService 使用）。
 */
class RecordService : Service(), RecordFileListener {
    val Tag = "RecordService"
    private val mListener = RemoteCallbackList<RecordAidlLisenter>()
    private val mHandler = Handler(Looper.getMainLooper())
    private val recorder = AudioRecorder(this)
    private var player: MediaPlayer? = null
    /**
     * True only between onPrepared and the next stopPlay. Every call that needs a ready player
     * checks it.
     */
    private var prepared = false
    private val myBind = MyBind()

    /**
     * 播放中每 200 毫秒报告一次播放位置
     */
    private val progressTask = object : Runnable {
        override fun run() {
            val mp = player
            if (mp != null && prepared && mp.isPlaying) {
                val position = mp.currentPosition
                sendToClient { it.onPlayProgress(position) }
                // Reschedules itself only while playing, so the loop ends by itself after a pause,
                // completion or release.
                mHandler.postDelayed(this, 200)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return myBind
    }

    /**
     * 先取出全部监听再逐个回调，回调里再调用本服务也不会嵌套 beginBroadcast
     */
    private fun sendToClient(action: (RecordAidlLisenter) -> Unit) {
        val listeners = ArrayList<RecordAidlLisenter>()
        // Synchronized because beginBroadcast and finishBroadcast must be paired and may not
        // overlap. Null broadcast items are skipped.
        synchronized(mListener) {
            for (i in 0 until mListener.beginBroadcast()) {
                mListener.getBroadcastItem(i)?.let {
                    listeners.add(it)
                }
            }
            mListener.finishBroadcast()
        }
        for (listener in listeners) {
            try {
                action(listener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    override fun onRecordFileSuccess(filePath: String) {
        printLog(Tag, "record:$filePath")
        sendToClient { it.onAudioRecordSuccess(filePath) }
    }

    private fun recordDir(): File {
        // Falls back to internal storage when getExternalFilesDir returns null. mkdirs does
        // nothing if the folder already exists.
        val dir = File(getExternalFilesDir(null) ?: filesDir, "record")
        dir.mkdirs()
        return dir
    }

    private fun startPlay(path: String) {
        // Releases any earlier player first, so only one plays at a time.
        stopPlay()
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            prepared = true
            it.start()
            sendToClient { l -> l.onPlayMediaPrepared(it.duration) }
            sendToClient { l -> l.onPlayStarted() }
            mHandler.post(progressTask)
        }
        mp.setOnBufferingUpdateListener { _, percent ->
            sendToClient { it.onPlayBufferingUpdate(percent) }
        }
        mp.setOnCompletionListener {
            stopPlay()
            // A progress of -1 tells clients that playback ended, whether through completion, an
            // error or a bad source.
            sendToClient { it.onPlayProgress(-1) }
        }
        mp.setOnErrorListener { _, what, extra ->
            printLog(Tag, "play error:$what,$extra")
            stopPlay()
            sendToClient { it.onPlayProgress(-1) }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            mp.setDataSource(path)
            mp.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            stopPlay()
            sendToClient { it.onPlayProgress(-1) }
        }
    }

    private fun pausePlay() {
        mHandler.removeCallbacks(progressTask)
        val mp = player
        if (mp != null && prepared && mp.isPlaying) {
            mp.pause()
        }
    }

    private fun resumePlay() {
        val mp = player
        if (mp != null && prepared && !mp.isPlaying) {
            mp.start()
            // Removed before posting so a resume never leaves two loops running at double rate.
            mHandler.removeCallbacks(progressTask)
            mHandler.post(progressTask)
        }
    }

    private fun stopPlay() {
        mHandler.removeCallbacks(progressTask)
        // Once released, the player is dropped and prepared cleared, so later pause, resume or
        // seek calls do nothing.
        player?.release()
        player = null
        prepared = false
    }

    private fun seekPlay(progress: Int, max: Int) {
        val mp = player
        if (mp != null && prepared && max > 0) {
            // Maps a bar position to milliseconds: duration 180000, progress 50 and max 100 give
            // 90000. Using a Long product keeps duration times progress from overflowing Int, and
            // max > 0 avoids dividing by zero.
            mp.seekTo((mp.duration.toLong() * progress / max).toInt())
        }
    }

    override fun onDestroy() {
        recorder.cancel()
        stopPlay()
        mHandler.removeCallbacksAndMessages(null)
        mListener.kill()
        super.onDestroy()
    }

    inner class MyBind : RecordAidlInterface.Stub() {
        override fun addListener(l: RecordAidlLisenter?) {
            mListener.register(l)
        }

        override fun removeListener(l: RecordAidlLisenter?) {
            mListener.unregister(l)
        }

        /** 开始录音，name 为文件名 */
        override fun startRecord(name: String) {
            // The name is resolved inside recordDir. Starting discards any recording already in
            // progress, including its file.
            recorder.start(File(recordDir(), name))
        }

        /** 暂停录音 */
        override fun pauseRecord() {
            recorder.pause()
        }

        /** 继续录音 */
        override fun resumeRecord() {
            recorder.resume()
        }

        /** 结束录音，完成后回调 onAudioRecordSuccess */
        override fun finishRecord() {
            recorder.finish()
        }

        /** 取消录音并删除文件 */
        override fun cancelRecord() {
            recorder.cancel()
        }

        /** 播放本地文件或网址 */
        override fun startPlay(path: String) {
            this@RecordService.startPlay(path)
        }

        /** 暂停播放 */
        override fun pausePlay() {
            this@RecordService.pausePlay()
        }

        /** 继续播放 */
        override fun resumePlay() {
            this@RecordService.resumePlay()
        }

        /** 停止播放 */
        override fun stopPlay() {
            this@RecordService.stopPlay()
        }

        /** 跳到 progress/max 处 */
        override fun seekTo(progress: Int, max: Int) {
            seekPlay(progress, max)
        }
    }
}

/**
 * MediaRecorder 录音（AAC）。API 24 起用 MediaRecorder.pause/resume 暂停；更早的系统暂停时结束当前一段，
 * 继续时另录一段，结束时把各段接到文件后面（ADTS 帧可直接拼接）。录完通过 RecordFileListener 报告文件路径。
 */
private class AudioRecorder(private val listener: RecordFileListener) {
    private var recorder: MediaRecorder? = null
    private var target: File? = null
    private var paused = false
    /**
     * Extra segment files used only below API 24, appended to the target in order when the
     * recording is finished.
     */
    private val parts = ArrayList<File>()

    fun start(file: File) {
        cancel()
        target = file
        begin(file)
    }

    fun pause() {
        // Ignored when nothing is recording or it is already paused. Below API 24 the recorder is
        // stopped and cleared, so the current segment ends here.
        if (recorder == null || paused) return
        paused = true
        if (Build.VERSION.SDK_INT >= 24) {
            recorder?.pause()
        } else {
            stopRecorder()
        }
    }

    fun resume() {
        val file = target ?: return
        if (!paused) return
        paused = false
        if (Build.VERSION.SDK_INT >= 24) {
            recorder?.resume()
        } else {
            // Segment names add .part and the index; for example, a.aac.part0 and then
            // a.aac.part1.
            val part = File(file.path + ".part" + parts.size)
            parts.add(part)
            begin(part)
        }
    }

    fun finish() {
        val file = target ?: return
        stopRecorder()
        // Segments are appended after the first recording and then deleted. On API 24 and later
        // the list stays empty and the file is already complete.
        if (parts.isNotEmpty()) {
            FileOutputStream(file, true).use { out ->
                for (part in parts) {
                    if (part.exists()) out.write(part.readBytes())
                    part.delete()
                }
            }
            parts.clear()
        }
        target = null
        paused = false
        listener.onRecordFileSuccess(file.absolutePath)
    }

    fun cancel() {
        val file = target ?: return
        stopRecorder()
        for (part in parts) part.delete()
        parts.clear()
        // Removes the target and every segment, then resets the state so the next start begins
        // fresh.
        file.delete()
        target = null
        paused = false
    }

    private fun begin(out: File) {
        // 文件先建好，录音器往里写
        out.createNewFile()
        val mr = MediaRecorder()
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setOutputFile(out.absolutePath)
        try {
            mr.prepare()
            mr.start()
            // The field is set only after prepare and start succeed. On failure the half-built
            // recorder is released and the field is left unset.
            recorder = mr
        } catch (e: Exception) {
            e.printStackTrace()
            mr.release()
        }
    }

    private fun stopRecorder() {
        val mr = recorder ?: return
        // Cleared before stop so the field is empty even if stop throws, and release still runs.
        recorder = null
        try {
            mr.stop()
        } catch (e: RuntimeException) {
            // 录音太短时 stop 会失败，文件照常交出
            e.printStackTrace()
        }
        mr.release()
    }
}
