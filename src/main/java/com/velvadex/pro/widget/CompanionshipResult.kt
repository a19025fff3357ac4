package com.velvadex.pro.widget

/**
 * 陪伴结果模型
 */
data class CompanionshipResult(
    val success: Boolean,
    val message: String,
    val companionMinutes: Int? = null,
    val intimacyLevel: Int? = null
)
