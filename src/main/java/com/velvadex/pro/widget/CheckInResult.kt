package com.velvadex.pro.widget

/**
 * 签到结果模型
 */
data class CheckInResult(
    val success: Boolean,
    val message: String,
    val newConsecutiveDays: Int? = null,
    val rewardCoins: Int? = null,
    val rewardItem: String? = null
)
