package com.velvadex.pro.widget

/**
 * 签到数据模型
 */
data class CheckInData(
    val consecutiveDays: Int,
    val todayCheckIn: Boolean,
    val totalCheckInDays: Int,
    val checkInReward: String? = null,
    val rewardDescription: String? = null
)
