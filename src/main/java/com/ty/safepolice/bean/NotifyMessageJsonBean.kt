/*
 * Gson target for one page of the message center: pageNumber and totalPages drive paging, and rows
 * holds the items.
 */
package com.ty.safepolice.bean

/**
 * news/list.json：消息中心的一页
 */
class NotifyMessageJsonBean {
    var code: Int = 0
    var message: String = ""
    var data: NotifyMessageBean = NotifyMessageBean()

    class NotifyMessageBean {
        var pageNumber: Int = 1
        var totalPages: Int = 1
        var rows: ArrayList<NotifyItemBean> = ArrayList()
    }

    /**
     * type："1" 求助/报警（带录音），"2" 求助已被应答，"3" 位置，"4" 文字通知，"5" 守护邀请。
     * newsStatus（邀请）："1" 待处理，"2" 已失效，"3" 已处理。
     */
    class NotifyItemBean {
        var id: String = ""
        var businessId: String = ""
        var type: String = ""
        var title: String = ""
        var content: String = ""
        var newsDate: String = ""
        var address: String = ""
        var helpName: String = ""
        var helpMobile: String = ""
        var headUrl: String = ""
        var recordingUrl: String = ""
        var duration: Int = 0
        /**
         * Defaults to false, so an item whose JSON lacks this key counts as unread.
         */
        var readStatus: Boolean = false
        var newsStatus: String = ""
    }
}
