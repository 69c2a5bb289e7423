/*
 * Handles the answer to the read-status request: a 200 code clears the news flag on the cached
 * login user, while other codes, IO errors and malformed JSON change nothing.
 */
package com.ty.safepolice.module.main

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.base.HttpUtil
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.bean.SmsCodeBean
import java.io.IOException

class SendReadStatusCallback :HttpUtil.Http_Post{
    override fun onResponse(data: String?) {
        try{
            val bean  =Gson().fromJson(data, SmsCodeBean::class.java)
            if (bean.code == 200){
                val loginData = MyApplication.loginData
                // This changes only the in-memory login data, and does nothing when no user is
                // cached.
                loginData?.user?.flagNews = "0"
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    override fun onErrorResponse(ex: IOException?) {
    }

    override fun onTokenOld() {
    }
}
