/*
 * Shows the final verification step. Its only action is the finish button, which calls FaceSuccess
 * on the hosting AuthenticationActivity. The Context saved in onAttach is cast to that activity,
 * so the fragment works only inside it.
 */
package com.ty.safepolice.fragment.other

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ty.safepolice.R
import com.ty.safepolice.module.login.AuthenticationActivity

/**
 * 实名认证第三步：结果页，完成后按认证入口离开（FaceSuccess）
 */
class AuthCheckFragmentThree : Fragment() {

    private var mContext: Context? = null

    companion object {
        /**
         * Arguments are an empty Bundle; this step reads no input from them.
         */
        fun newInstance(): AuthCheckFragmentThree {
            val fragment = AuthCheckFragmentThree()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        this.mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_auth_check_three, container, false)
        val finishBtn = view.findViewById(R.id.auth_three_finish) as Button
        finishBtn.setOnClickListener {
            (mContext as AuthenticationActivity).FaceSuccess()
        }
        return view
    }
}
