/*
 * Collects the first step of identity verification: an ID-card photo, a name and an ID number.
 * Photos come from the AuthenticationActivity's shared PictureUtil, which calls back
 * onPictureSelected; the chosen path is stored in the activity, not in this fragment. The next
 * button checks the photo, the name and the number in that order. Only when all three pass does it
 * hand an IDCardDataBean to the activity and move to step 1. The fragment assumes its Context is
 * an AuthenticationActivity.
 */
package com.ty.safepolice.fragment.other

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ty.safepolice.R
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.bean.IDCardDataBean
import com.ty.safepolice.module.login.AuthenticationActivity
import com.ty.safepolice.util.PictureUtil
import java.io.File

/**
 * 实名认证第一步：身份证照片 + 姓名、身份证号
 */
class AuthCheckFragmentOne : Fragment(), PictureUtil.Callback {

    private var mContext: Context? = null
    private var cardImg: ImageView? = null
    private var nameEdit: AppCompatEditText? = null
    private var idNumberEdit: AppCompatEditText? = null

    companion object {
        fun newInstance(): AuthCheckFragmentOne {
            val fragment = AuthCheckFragmentOne()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        this.mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_auth_check_one, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        val authActivity = mContext as AuthenticationActivity
        cardImg = view.findViewById(R.id.auth_one_img) as ImageView
        nameEdit = view.findViewById(R.id.auth_one_name) as AppCompatEditText
        idNumberEdit = view.findViewById(R.id.auth_one_id_number) as AppCompatEditText
        val cameraBtn = view.findViewById(R.id.auth_one_camera) as AppCompatTextView
        val pickBtn = view.findViewById(R.id.auth_one_pick) as AppCompatTextView
        val nextBtn = view.findViewById(R.id.auth_one_next) as Button
        cameraBtn.setOnClickListener {
            // The PictureUtil is shared with step two, so this fragment registers itself as the
            // callback before each camera or gallery request; that way the result comes back here.
            authActivity.getPictureUtil().setCallback(this)
            authActivity.getPictureUtil().openCamera()
        }
        pickBtn.setOnClickListener {
            authActivity.getPictureUtil().setCallback(this)
            authActivity.getPictureUtil().pickImage()
        }
        nextBtn.setOnClickListener {
            val name = nameEdit!!.text.toString().trim()
            // Trimmed and upper-cased, so a final check letter typed as lower-case x is accepted.
            val idNumber = idNumberEdit!!.text.toString().trim().uppercase()
            // The checks run in order, and only the first failure is shown.
            when {
                authActivity.getmCardId().isNullOrEmpty() -> CommonUtils.showShortToast(mContext!!.applicationContext, "请先拍摄身份证照片")
                name.isEmpty() -> CommonUtils.showShortToast(mContext!!.applicationContext, "请输入真实姓名")
                // Requires exactly 17 digits followed by a digit or X. For example, 17 digits plus
                // X passes, while a 17-character entry fails.
                !idNumber.matches("\\d{17}[0-9X]".toRegex()) -> CommonUtils.showShortToast(mContext!!.applicationContext, "请输入正确的18位身份证号")
                else -> {
                    authActivity.setDataBean(IDCardDataBean(name, idNumber))
                    // The activity holds the data bean until step two builds its upload from it.
                    authActivity.nextStep(1)
                }
            }
        }
    }

    /**
     * 身份证照片的本地路径记在 AuthenticationActivity 的 mCardId 中，第二步上传
     */
    override fun onPictureSelected(name: String?, path: String?) {
        // A null or empty path only shows a toast; any photo path stored earlier is kept.
        if (path.isNullOrEmpty()) {
            CommonUtils.showShortToast(mContext!!.applicationContext, "获取照片失败，请重试")
            return
        }
        (mContext as AuthenticationActivity).setmCardId(path!!)
        // The preview is loaded from the local file, so it shows exactly what step two will
        // upload.
        Glide.with(this).load(File(path)).into(cardImg)
    }
}
