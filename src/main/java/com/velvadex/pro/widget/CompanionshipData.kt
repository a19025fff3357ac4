package com.velvadex.pro.widget

/**
 * 陪伴数据模型
 */
data class CompanionshipData(
    val companionMinutes: Int,
    val intimacyLevel: Int,
    val isCompanioning: Boolean,
    val companionSessionMinutes: Int,
    val targetMinutes: Int
)
