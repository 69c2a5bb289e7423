/*
 * Parcelable play state for one audio row. GuardCardFragment creates one per recording: stopped,
 * with zero play time and buffer, and the row's duration as totalTime. Fields go out and come back
 * in the same order (four ints, started as a byte, then fileUrl), and the reader turns any
 * non-zero byte into true.
 */
package com.ty.safepolice.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 列表中一条音频的播放状态。playStatus：0 停止，1 播放，2 暂停；时间单位毫秒。
 */
class MediaPlayBean(
    var playStatus: Int,
    var totalTime: Int,
    var playTime: Int,
    var bufferPro: Int,
    var started: Boolean,
    val fileUrl: String
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(playStatus)
        dest.writeInt(totalTime)
        dest.writeInt(playTime)
        dest.writeInt(bufferPro)
        dest.writeByte(if (started) 1 else 0)
        dest.writeString(fileUrl)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaPlayBean> {
            override fun createFromParcel(source: Parcel): MediaPlayBean = MediaPlayBean(source)

            override fun newArray(size: Int): Array<MediaPlayBean?> = arrayOfNulls(size)
        }
    }
}
