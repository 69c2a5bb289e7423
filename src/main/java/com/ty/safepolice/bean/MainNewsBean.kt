/*
 * Holds one home-list article and makes it Parcelable, so it can travel in a Bundle or Intent.
 * writeToParcel writes the five strings and then the stick flag as one byte. The Parcel
 * constructor reads them back in that same order, so adding or reordering a field means changing
 * both sides together.
 */
package com.ty.safepolice.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 首页列表的一篇文章（新鲜事 / 通缉令 / 普法宣传）
 */
class MainNewsBean() : Parcelable {
    var id: String = ""
    var type: String = ""
    var title: String = ""
    var description: String = ""
    var imgUrl: String = ""
    var stickType: Boolean = false

    constructor(parcel: Parcel) : this() {
        // A null string read from the parcel becomes empty, so every field stays non-null.
        id = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        imgUrl = parcel.readString() ?: ""
        stickType = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(imgUrl)
        // The flag is written as 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(if (stickType) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MainNewsBean> {
            override fun createFromParcel(source: Parcel): MainNewsBean = MainNewsBean(source)

            override fun newArray(size: Int): Array<MainNewsBean?> = arrayOfNulls(size)
        }
    }
}
