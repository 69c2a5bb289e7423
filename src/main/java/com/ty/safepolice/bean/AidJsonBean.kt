/*
 * Reply to saving the first-aid record: code and message, plus the saved record and its security
 * score. Every field starts with a non-null default.
 */
package com.ty.safepolice.bean

/**
 * user/saveUserInfo.json：保存急救档案后的结果
 */
class AidJsonBean {
    var code: Int = 0
    var message: String = ""
    var data: DataBean = DataBean()

    class DataBean {
        var stature: String = ""
        var weight: String = ""
        var bloodType: String = ""
        var allergyReaction: String = ""
        var medicalHistory: String = ""
        var securityScore: Int = 0
    }
}
