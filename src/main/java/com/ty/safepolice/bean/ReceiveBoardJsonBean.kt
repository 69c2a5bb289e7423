/*
 * One page of nearby help: BoardListBean rows, plus pageNumber and totalPages for paging.
 */
package com.ty.safepolice.bean

/**
 * 附近求助的一页
 */
class ReceiveBoardJsonBean {
    var pageNumber: Int = 1
    var totalPages: Int = 1
    var rows: ArrayList<BoardListBean> = ArrayList()
}
