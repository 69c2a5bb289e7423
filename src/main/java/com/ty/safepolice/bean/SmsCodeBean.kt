package com.ty.safepolice.bean

/**
 * 通用返回 {code, message, data}
 */
class SmsCodeBean {
    var code: Int = 0
    var message: String = ""
    var data: String = ""
}
