/*
 * Gson wrapper for the nearby-help reply: code, message, and one page in data.
 */
package com.ty.safepolice.bean

/**
 * help/receive.json：附近的求助
 */
class ReceiveBoardJson {
    var code: Int = 0
    var message: String = ""
    var data: ReceiveBoardJsonBean = ReceiveBoardJsonBean()
}
