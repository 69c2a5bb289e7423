/*
 * Gson maps the login and profile-search replies onto these classes. The top level holds code and
 * message, and data holds the user, the grade and the contact list. Every field has a non-null
 * default, and each class has a no-argument constructor, so a key missing from the JSON keeps its
 * default.
 */
package com.ty.safepolice.bean

/**
 * 登录 / 查询用户资料（passport/login.json、passport/search.json）的返回
 */
class LoginJsonBean {
    var code: Int = 0
    var message: String = ""
    var data: DataBean = DataBean()

    /**
     * LoginActivity caches this object as MyApplication.loginData when the code is 200. After a
     * passed check, AuthCheckFragmentTwo sets user.realName and grade.score on it in memory.
     */
    class DataBean {
        var user: UserBean = UserBean()
        var grade: GradeBean = GradeBean()
        var contacts: ArrayList<ContactBean> = ArrayList()
    }

    class UserBean {
        var token: String = ""
        var mobile: String = ""
        var headUrl: String = ""
        var name: String = ""
        var age: String = ""
        /** "1" 男 */
        var gender: String = ""
        /** "1" 有未读消息 */
        var flagNews: String = ""
        var newsPushStatus: Boolean = true
        /** "" 表示未设置安全密码 */
        var securityCode: String = ""
        /** 是否已实名认证 */
        var realName: Boolean = false
        var stature: String = ""
        var weight: String = ""
        var bloodType: String = ""
        var allergyReaction: String = ""
        var medicalHistory: String = ""
    }

    class GradeBean {
        var score: Int = 0
        var archives: Boolean = false
    }

}
