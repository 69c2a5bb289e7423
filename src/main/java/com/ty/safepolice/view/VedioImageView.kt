/*
 * Shows a video's cover in an image view. setVideoImage shows a loading icon, then a background
 * task grabs an early frame from the video and saves it as a JPEG. It then posts back through the
 * handler to set that frame as the background with a centred play icon, or the error image if no
 * frame was obtained. The saved file's path goes to the callback from onBitmapSuccess, so that
 * callback should be set before the task finishes. setVideoImages shows an already saved cover
 * directly.
 */
package com.ty.safepolice.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Handler
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.ty.safepolice.R
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class VedioImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    private val handler = object : Handler() {}
    private var lisenter: ((bmpFilePath: String) -> Unit)? = null
    /**
     * Error image stored by setVideoImage and read in the posted block when no frame was
     * extracted.
     */
    private var eRes = 0

    private inner class AsyncVideoBmp : AsyncTask<String, Int, Int>() {

        protected override fun doInBackground(vararg urls: String): Int? {
            val bitmap = getVideoThumbnail(urls[0], width, height)
            // A null bitmap gives a null path here, and the posted block below then takes the
            // error branch.
            val path = saveBitmap(bitmap)
            handler.post {
                if (bitmap != null) {
                    //设置保存的图片
                    if (path != null) {
                        lisenter?.invoke(path)
                    }

                    //显示封面
                    background = BitmapDrawable(null, bitmap)
                    // A third of the width is used as padding on every side, so a 90 px wide view
                    // gets 30 px padding and the play icon fills the middle 30 px.
                    setPadding(width / 3, width / 3, width / 3, width / 3)
                    setImageResource(R.mipmap.bofang)

                } else {
                    //使用默认的视频封面
                    setPadding(0, 0, 0, 0)
                    setImageResource(eRes)
                }
            }
            return null
        }
    }


    private inner class AsyncRecycleBmp : AsyncTask<Bitmap, Int, Int>() {

        protected override fun doInBackground(vararg bitmaps: Bitmap): Int? {
            handler.post {
                //执行回收bitmap
                recycleBmp(bitmaps[0])
            }
            return null
        }
    }


    fun setVideoImage(url: String, errorRes: Int) {
        eRes = errorRes
        // Clears padding left by an earlier cover so the loading icon fills the view.
        setPadding(0, 0, 0, 0)
        setImageResource(R.mipmap.video_loading)
        AsyncVideoBmp().execute(url)
    }

    fun setVideoImages(filePath: String, width: Int) {
        background = Drawable.createFromPath(filePath)
        setPadding(width / 3, width / 3, width / 3, width / 3)
        setImageResource(R.mipmap.bofang)
    }

    /**
     * 根据指定的视频文件路径获取缩略图
     */
    private fun getVideoThumbnail(url: String, width: Int, height: Int): Bitmap? {
        CommonUtils.printLog("getVideoThumbnail", url)
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        val headers: HashMap<String, String?> = HashMap<String, String?>()
        try {
            retriever.setDataSource(url, headers)
            // The time is in microseconds, so 1000 asks for a frame near the first millisecond.
            bitmap = retriever.getFrameAtTime(1000)
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()
        } finally {
            try {
                // Release sits in finally so the retriever is freed whether or not extraction
                // failed.
                retriever.release()
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
            }
        }

        return bitmap
    }

    private fun saveBitmap(mBitmap: Bitmap?): String? {
        if (mBitmap == null) {
            return null
        }

        val dir = FileUtil.getInstance().getRootPath() + "/DCIM/Camera/"
        // The millisecond timestamp keeps successive thumbnails from overwriting each other.
        val jpegName = "SafePolice_vbmp_" + System.currentTimeMillis() + ".jpg"
        try {
            val d = File(dir)
            if (!d.exists()) {
                d.mkdir()
            }
            val fout = File(dir + jpegName)
            fout.createNewFile()
            // use closes the stream even if compress throws; 80 is the JPEG quality out of 100.
            FileOutputStream(fout).use { out ->
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
            }
        } catch (io: IOException) {
            io.printStackTrace()
            // An I/O failure returns null, so no path reaches the callback.
            return null
        }

        return dir + jpegName
    }

    /**
     * 回调
     */
    fun onBitmapSuccess(lisenter: (bmpFilePath: String) -> Unit) {
        // Only one callback is held, and a later call replaces the earlier one.
        this.lisenter = lisenter
    }

    private fun recycleBmp(bitmap: Bitmap?) {
        //执行资源回收
        bitmap?.recycle()
    }
}
