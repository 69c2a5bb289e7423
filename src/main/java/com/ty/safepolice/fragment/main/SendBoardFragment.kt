/*
 * Shows the start-help page and opens SendHelpActivity when its button is tapped. It relies on the
 * BaseFragment hooks: onBeforeArguments sets this fragment's tag, and the context captured in
 * onAttach is used to build the Intent.
 */
package com.ty.safepolice.fragment.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseFragment
import com.ty.safepolice.module.main.SendHelpActivity

/**
 * 一键求助的"发起求助"页：说明求助流程，按钮进入 SendHelpActivity 发起新的求助
 */
class SendBoardFragment : BaseFragment() {
    /**
     * The tag passed to setArgumentsTag in onBeforeArguments.
     */
    private val mTag = "SendBoardFragment"
    private var mContext: Context? = null

    companion object {
        /**
         * Arguments are an empty Bundle; this page reads no input from them.
         */
        fun newInstance() =
                SendBoardFragment().apply {
                    arguments = Bundle()
                }
    }

    override fun onAttach(context: Context?) {
        this.mContext = context
        super.onAttach(context)
    }

    override fun onBeforeArguments() {
        super.onBeforeArguments()
        setArgumentsTag(mTag)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_send_board, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        val sendBtn = view.findViewById(R.id.send_board_btn) as Button
        sendBtn.setOnClickListener {
            //id 为空表示发起新的求助
            startActivity(Intent(mContext, SendHelpActivity::class.java).putExtra("id", ""))
        }
    }
}
