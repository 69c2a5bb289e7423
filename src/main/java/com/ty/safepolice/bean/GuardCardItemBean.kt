/*
 * Card model for the guard pager. It is Parcelable, so it can be put in a Bundle or Intent.
 * writeToParcel and the Parcel constructor must keep the same order: two booleans, five strings, a
 * boolean, four strings, then the int style. newsFlag and cloaking are the only mutable fields,
 * and the card's fragment is never parcelled.
 */
package com.ty.safepolice.bean

import android.os.Parcel
import android.os.Parcelable
import com.ty.safepolice.fragment.main.GuardCardFragment

/**
 * 守护页的一张卡片。style：1 已接受的被守护人，2 未接受邀请，0 添加守护的空卡，3 守护我的人。
 * fragment 是这张卡片的页面，不写入 Parcel。
 */
class GuardCardItemBean(
    var newsFlag: Boolean,
    var cloaking: Boolean,
    val latitude: String,
    val longitude: String,
    val address: String,
    val headUrl: String,
    val id: String,
    val inviteStatus: Boolean,
    val mobile: String,
    val name: String,
    val userId: String,
    val byGuardId: String,
    val style: Int
) : Parcelable {

    /**
     * A bean rebuilt from a Parcel has no fragment until GuardCardAdapter.getItem assigns one.
     * Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var fragment: GuardCardFragment

    /**
     * Arguments are read in the primary constructor's order, which mirrors writeToParcel. A null
     * string becomes an empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte(if (newsFlag) 1 else 0)
        dest.writeByte(if (cloaking) 1 else 0)
        dest.writeString(latitude)
        dest.writeString(longitude)
        dest.writeString(address)
        dest.writeString(headUrl)
        dest.writeString(id)
        dest.writeByte(if (inviteStatus) 1 else 0)
        dest.writeString(mobile)
        dest.writeString(name)
        dest.writeString(userId)
        dest.writeString(byGuardId)
        dest.writeInt(style)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GuardCardItemBean> {
            override fun createFromParcel(source: Parcel): GuardCardItemBean = GuardCardItemBean(source)

            override fun newArray(size: Int): Array<GuardCardItemBean?> = arrayOfNulls(size)
        }
    }
}
