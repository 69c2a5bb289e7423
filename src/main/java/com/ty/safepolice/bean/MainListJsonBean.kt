/*
 * Gson target for one page of articles: pageNumber and totalPages for paging, and the MainNewsBean
 * rows.
 */
package com.ty.safepolice.bean

/**
 * home/news.json：文章列表的一页
 */
class MainListJsonBean {
    var code: Int = 0
    var data: DataBean = DataBean()

    class DataBean {
        var pageNumber: Int = 1
        var totalPages: Int = 1
        var rows: ArrayList<MainNewsBean> = ArrayList()
    }
}
