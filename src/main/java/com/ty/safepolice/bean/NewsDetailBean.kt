/*
 * Gson target for one article's detail; every field defaults to empty, so a missing key stays
 * non-null.
 */
package com.ty.safepolice.bean

/**
 * home/detail.json：文章详情
 */
class NewsDetailBean {
    var code: Int = 0
    var message: String = ""
    var data: DetailBean = DetailBean()

    class DetailBean {
        var title: String = ""
        var pushDate: String = ""
        /** HTML 正文 */
        var content: String = ""
    }
}
