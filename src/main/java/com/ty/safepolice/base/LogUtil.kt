package com.ty.safepolice.base

/**
 * Kotlin 侧的日志入口，交给 CommonUtils.printLog
 */
fun printLog(tag: String, msg: String) {
    CommonUtils.printLog(tag, msg)
}
