package com.ty.safepolice.bean

/**
 * 守护卡片"收听"列表的一条录音
 */
class RecordPopBean(
    var recordingName: String = "",
    var address: String = "",
    var firstDate: String = "",
    var fileUrl: String = "",
    var duration: Int = 0
)
