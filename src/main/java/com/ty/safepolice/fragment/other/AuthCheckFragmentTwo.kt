/*
 * Runs the second verification step: it takes a face photo through the activity's shared
 * PictureUtil. Once a path arrives, it uploads the photo as a multipart form together with the
 * ID-card photo and the name and number stored by step one. Upload callbacks only post messages to
 * a Handler, which updates the status text and re-enables the camera button and the activity's
 * skip option. On success, the Handler also marks the cached login data as verified and advances
 * to step 2. Pending messages are cleared in onDestroy. The fragment assumes its Context is an
 * AuthenticationActivity.
 */
package com.ty.safepolice.fragment.other

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.module.login.AuthenticationActivity
import com.ty.safepolice.util.PictureUtil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.io.IOException

/**
 * 实名认证第二步：拍摄人脸照片，连同身份证照片和信息一起提交
 */
class AuthCheckFragmentTwo : Fragment(), PictureUtil.Callback {

    private var mContext: Context? = null
    private var faceImg: ImageView? = null
    private var statusText: AppCompatTextView? = null
    private var cameraBtn: Button? = null

    /**
     * The Handler is bound to the Looper of the thread that constructs the fragment, and the
     * upload callbacks reach the views only through it. Message 10 is a failure, 1000 is progress
     * with the percent in arg1, and 1001 carries a parsed reply in obj.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                // On failure, both retaking the photo and skipping become possible again.
                10 -> {
                    cameraBtn!!.isEnabled = true
                    statusText!!.text = "提交失败，请重新拍摄"
                    (mContext as AuthenticationActivity).canSkip(true)
                    CommonUtils.showShortToast(mContext!!.applicationContext, "网络不给力，请检查设置后再试~")
                }
                // For example, arg1 45 shows as 正在提交 45%.
                1000 -> statusText!!.text = "正在提交 ${msg.arg1}%"
                1001 -> {
                    cameraBtn!!.isEnabled = true
                    (mContext as AuthenticationActivity).canSkip(true)
                    val bean = msg.obj as SmsCodeBean
                    // A 200 reply marks success. A 401 leaves the status text unchanged and asks
                    // the activity for its login-conflict dialog. Any other code shows the
                    // server's message.
                    if (bean.code == 200) {
                        statusText!!.text = "认证成功"
                        // Updates only the in-memory login data; the data string is read as the
                        // new grade score, so "60" becomes 60.
                        MyApplication.loginData?.user?.realName = true
                        MyApplication.loginData?.grade?.score = bean.data.toInt()
                        (mContext as AuthenticationActivity).nextStep(2)
                    } else if (bean.code == 401) {
                        (mContext as AuthenticationActivity).showLoginConflictDialog()
                    } else {
                        statusText!!.text = "认证未通过，请重新拍摄"
                        CommonUtils.showShortToast(mContext!!.applicationContext, bean.message)
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(): AuthCheckFragmentTwo {
            val fragment = AuthCheckFragmentTwo()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        this.mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_auth_check_two, container, false)
        faceImg = view.findViewById(R.id.auth_two_img) as ImageView
        statusText = view.findViewById(R.id.auth_two_status) as AppCompatTextView
        cameraBtn = view.findViewById(R.id.auth_two_camera) as Button
        cameraBtn!!.setOnClickListener { takeFacePhoto() }
        return view
    }

    /**
     * 进入第二步时由 AuthenticationActivity.nextStep(1) 调用：打开相机拍摄人脸
     */
    fun takeFacePhoto() {
        val pictureUtil = (mContext as AuthenticationActivity).getPictureUtil()
        // Registers this fragment as the shared PictureUtil's callback before opening the camera,
        // so the photo lands here and not in step one.
        pictureUtil.setCallback(this)
        pictureUtil.openCamera()
    }

    override fun onPictureSelected(name: String?, path: String?) {
        if (path.isNullOrEmpty()) {
            CommonUtils.showShortToast(mContext!!.applicationContext, "获取照片失败，请重试")
            return
        }
        (mContext as AuthenticationActivity).cardFaceToken = path
        // cardFaceToken, set just above, now holds this local path, and upload reads it back right
        // away.
        Glide.with(this).load(File(path)).into(faceImg)
        upload()
    }

    private fun upload() {
        val authActivity = mContext as AuthenticationActivity
        if (!authActivity.isNetworkAvailable()) {
            CommonUtils.showShortToast(mContext!!.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // The data bean must already have been set by step one's next button; the !! assertion
        // depends on that order.
        val dataBean = authActivity.getDataBean()!!
        val cardFile = File(authActivity.getmCardId())
        val faceFile = File(authActivity.cardFaceToken)
        // Retakes and skipping stay disabled until the handler receives message 10 or 1001.
        cameraBtn!!.isEnabled = false
        statusText!!.text = "正在提交"
        authActivity.canSkip(false)
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("token", PreferenceStore.getInstance(mContext!!.applicationContext).uid)
        builder.addFormDataPart("name", dataBean.name)
        builder.addFormDataPart("idNumber", dataBean.idNumber)
        // Both photos are sent as octet-stream parts named idCard and face, each with its file
        // name.
        builder.addFormDataPart("idCard", cardFile.name, RequestBody.create(MediaType.parse("application/octet-stream"), cardFile))
        builder.addFormDataPart("face", faceFile.name, RequestBody.create(MediaType.parse("application/octet-stream"), faceFile))
        HttpClient.getInstance().upload("http://203.0.113.10:8080/security-api/user/realNameAuth.json", builder, object : HttpClient.UploadCallback {
            override fun onProgress(progress: Int) {
                // Progress is forwarded as message 1000 instead of touching the views here.
                Message.obtain(handler, 1000, progress, 0).sendToTarget()
            }

            override fun onSuccess(result: String?) {
                try {
                    val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                    // Every parsed reply, whatever its code, goes to the handler as message 1001;
                    // only bad JSON and IO failures become message 10.
                    Message.obtain(handler, 1001, bean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    handler.sendEmptyMessage(10)
                }
            }

            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending upload messages, so none of them is handled after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
