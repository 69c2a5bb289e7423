package com.ty.safepolice.bean

/**
 * 待上传的一张图片：本地路径和文件名
 */
data class ImgBean(val path: String, val name: String)
