package com.ty.safepolice.bean

/**
 * 过敏史 / 病史弹窗里的一个选项
 */
class AidPopBean(val name: String, var checked: Boolean)
