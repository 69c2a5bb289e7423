package com.ty.safepolice.bean

/**
 * 紧急联系人
 */
class ContactBean(var name: String = "", var mobile: String = "")
