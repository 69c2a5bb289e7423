/*
 * Single-method callback that receives a file path when a record file succeeds.
 */
package com.ty.safepolice.util.record

/**
 * description:  录音文件成功回调
 *
 */
interface RecordFileListener {
    fun onRecordFileSuccess( filePath: String)
}
