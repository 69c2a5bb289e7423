/*
 * Parcelable form of one help attachment; being a data class, it also gets equals and copy over
 * its three fields. The Parcel constructor reads fileType, fileUrl and duration in exactly the
 * order writeToParcel writes them, and a null string comes back as empty.
 */
package com.ty.safepolice.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 求助附带的一个文件。fileType："1" 图片，"2" 录音，"3" 视频；duration 毫秒
 */
data class MediaFileBean(var fileType: String = "", var fileUrl: String = "", var duration: Int = 0) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fileType)
        dest.writeString(fileUrl)
        dest.writeInt(duration)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaFileBean> {
            override fun createFromParcel(source: Parcel): MediaFileBean = MediaFileBean(source)

            override fun newArray(size: Int): Array<MediaFileBean?> = arrayOfNulls(size)
        }
    }
}
