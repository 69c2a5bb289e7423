/*
 * Parcelable model of one request on the help board, so it can be put in an Intent or Bundle. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. A null
 * string reads back as an empty one, and a missing file list as an empty list. Unlike
 * HistoryItemBean, seekHelpScope is a String here.
 */
package com.ty.safepolice.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 求助板上的一条求助（help/receive.json 的一行）。user 是求助人；seekHelpScope 为 "1000"/"2000"/"3000"/"5000"
 */
class BoardListBean() : Parcelable {
    var id: String = ""
    var title: String = ""
    var content: String = ""
    var seekHelpDate: String = ""
    var seekHelpScope: String = ""
    var address: String = ""
    var acceptStatus: Boolean = false
    var acceptDate: String = ""
    var user: UserBean = UserBean()
    var files: ArrayList<MediaFileBean> = ArrayList()

    /**
     * Not Parcelable itself: only name and mobile are flattened into the parent's parcel. A field
     * added here must be written and read in both places, or it is lost.
     */
    class UserBean {
        var name: String = ""
        var mobile: String = ""
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        content = parcel.readString() ?: ""
        seekHelpDate = parcel.readString() ?: ""
        seekHelpScope = parcel.readString() ?: ""
        address = parcel.readString() ?: ""
        // A boolean travels as one byte, 1 for true, and any non-zero byte reads back as true.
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
        dest.writeString(seekHelpScope)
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
        val CREATOR = object : Parcelable.Creator<BoardListBean> {
            override fun createFromParcel(source: Parcel): BoardListBean = BoardListBean(source)

            override fun newArray(size: Int): Array<BoardListBean?> = arrayOfNulls(size)
        }
    }
}
