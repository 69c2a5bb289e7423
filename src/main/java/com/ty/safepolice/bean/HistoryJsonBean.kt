/*
 * Reply model of the user's own help history, paged by pageNumber and totalPages, which default to
 * 1 of 1. Rows are Parcelable, so a row can be handed to another page in an Intent, as
 * HistoryItemAdapter does when a request is sent again.
 */
package com.ty.safepolice.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * help/history.json：我发起过的求助
 */
class HistoryJsonBean {
    var code: Int = 0
    var message: String = ""
    var data: HistoryBean = HistoryBean()

    class HistoryBean {
        var pageNumber: Int = 1
        var totalPages: Int = 1
        var rows: ArrayList<HistoryItemBean> = ArrayList()
    }

    /**
     * 一条求助。seekHelpScope 为米数 1000/2000/3000/5000；user 是应答人
     */
    class HistoryItemBean() : Parcelable {
        var id: String = ""
        var title: String = ""
        var content: String = ""
        var seekHelpDate: String = ""
        /**
         * An Int here, unlike BoardListBean's String. The default 1000 gets the same one-kilometer
         * label that HistoryItemAdapter.parseScope gives any value it does not list.
         */
        var seekHelpScope: Int = 1000
        var address: String = ""
        var acceptStatus: Boolean = false
        var acceptDate: String = ""
        /**
         * Reuses BoardListBean.UserBean, and only its name and mobile go through the parcel.
         */
        var user: BoardListBean.UserBean = BoardListBean.UserBean()
        var files: ArrayList<MediaFileBean> = ArrayList()

        /**
         * Reads in the exact order writeToParcel writes: four strings, the int scope, address, the
         * accepted flag as a byte, acceptDate, the user's two strings, then files.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readString() ?: ""
            title = parcel.readString() ?: ""
            content = parcel.readString() ?: ""
            seekHelpDate = parcel.readString() ?: ""
            // Must stay readInt to match writeInt. Changing the type of seekHelpScope means
            // changing both sides.
            seekHelpScope = parcel.readInt()
            address = parcel.readString() ?: ""
            acceptStatus = parcel.readByte() != 0.toByte()
            acceptDate = parcel.readString() ?: ""
            user.name = parcel.readString() ?: ""
            user.mobile = parcel.readString() ?: ""
            files = parcel.createTypedArrayList(MediaFileBean.CREATOR) ?: ArrayList()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(title)
            dest.writeString(content)
            dest.writeString(seekHelpDate)
            dest.writeInt(seekHelpScope)
            dest.writeString(address)
            dest.writeByte(if (acceptStatus) 1 else 0)
            dest.writeString(acceptDate)
            dest.writeString(user.name)
            dest.writeString(user.mobile)
            dest.writeTypedList(files)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<HistoryItemBean> {
                override fun createFromParcel(source: Parcel): HistoryItemBean = HistoryItemBean(source)

                override fun newArray(size: Int): Array<HistoryItemBean?> = arrayOfNulls(size)
            }
        }
    }
}
