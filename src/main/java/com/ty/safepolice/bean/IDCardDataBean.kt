package com.ty.safepolice.bean

/**
 * 实名认证时填写的姓名和身份证号
 */
class IDCardDataBean(var name: String, var idNumber: String)
