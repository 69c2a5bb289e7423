/*
 * Takes a single photo through the CameraInterface singleton, previewed on a CameraSurfaceView.
 * The camera opens only when the camera and storage permissions are held and the preview surface
 * exists; whichever of onRequestPermissionsResult or onSurfaceCreated happens last calls
 * openCamera. The shutter calls takePicture. The capture listener either returns the saved path
 * and file name to the caller, when headName is "拍照", or forwards them with act to
 * CameraEditActivity; both paths finish this screen.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.SurfaceHolder
import android.widget.ImageView
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.util.camera.CameraInterface
import com.ty.safepolice.util.camera.CameraSurfaceView
import com.ty.safepolice.view.TextSlideIndicator
import kotterknife.bindView

/**
 * 拍照界面：headName 为"速拍举报"时拍照后进入 CameraEditActivity，为"拍照"时把照片返回给调用者
 */
class CameraReportActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val surfaceView: CameraSurfaceView by bindView(R.id.camera_report_surface)
    val indicator: TextSlideIndicator by bindView(R.id.camera_report_indicator)
    val takeBtn: ImageView by bindView(R.id.camera_report_take)
    /**
     * Request code for the permission request, checked in onRequestPermissionsResult.
     */
    private val requestCode = 1
    /**
     * Chooses both the toolbar title and what happens after a photo is saved.
     */
    private var headName = ""
    /**
     * Passed through unchanged to CameraEditActivity.
     */
    private var act = ""
    /**
     * Together with surfaceHolder, this decides when openCamera may run.
     */
    private var hasPermission = false
    private var surfaceHolder: SurfaceHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_report)
        // Callers must supply both headName and act; Kotlin's null check on the platform-typed
        // extra throws if either is missing.
        headName = intent.getStringExtra("headName")
        act = intent.getStringExtra("act")
        initToolBar()
        initView()
        // Both permissions must already be granted; otherwise a request is made and opening the
        // camera waits for the result.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            // Every result must be granted; an empty array, as from a cancelled request, counts as
            // denied and closes the screen.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                hasPermission = true
                //预览界面已就绪时立即打开相机，否则等 onSurfaceCreated
                if (surfaceHolder != null) {
                    openCamera()
                }
            } else {
                CommonUtils.showShortToast(context.applicationContext, "请允许使用相机和存储权限")
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = headName
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initView() {
        //只支持拍照
        indicator.setOnlyPic(true)
        CameraInterface.getInstance().setCaptureListener(object : CameraInterface.CaptureListener {
            override fun onPhotoSaved(path: String, fileName: String) {
                // An empty path signals a failed save, and the screen stays open so the user can
                // shoot again.
                if (path.isEmpty()) {
                    CommonUtils.showShortToast(context.applicationContext, "照片保存失败，请重试")
                } else if (headName == "拍照") {
                    setResult(Activity.RESULT_OK, Intent().putExtra("filePath", path).putExtra("fileName", fileName))
                    finish()
                } else {
                    startActivity(Intent(context, CameraEditActivity::class.java)
                            .putExtra("act", act)
                            .putExtra("filePath", path)
                            .putExtra("fileName", fileName))
                    finish()
                }
            }

            override fun onCaptureError(msg: String) {
                CommonUtils.showShortToast(context.applicationContext, msg)
            }

            // Left empty because this screen only takes photos.
            override fun onRecordingStopped() {}
        })
        //界面可见时打开相机，界面销毁时 CameraSurfaceView 释放相机
        surfaceView.setOnSufaceCreated(object : CameraSurfaceView.SurfaceStateListener {
            override fun onSurfaceCreated(holder: SurfaceHolder?) {
                // Stored so that a permission grant arriving later can still start the preview on
                // this surface.
                surfaceHolder = holder
                if (hasPermission) {
                    openCamera()
                }
            }

            override fun onSurfaceChanged(holder: SurfaceHolder?, width: Int, height: Int) {}
        })
        takeBtn.setOnClickListener {
            CameraInterface.getInstance().takePicture()
        }
    }

    private fun openCamera() {
        CameraInterface.getInstance().openBackCamera(object : CameraInterface.OpenListener {
            override fun onCameraOpened() {
                val metrics = resources.displayMetrics
                // The aspect ratio passed is height over width; a portrait 1080×1920 screen gives
                // 1920/1080 ≈ 1.78.
                CameraInterface.getInstance().startPreview(surfaceHolder, metrics.heightPixels.toFloat() / metrics.widthPixels)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listener so the singleton stops calling back into this destroyed activity.
        CameraInterface.getInstance().setCaptureListener(null)
    }
}
