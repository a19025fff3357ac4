package com.velvadex.pro.widget

/**
 * 喂食数据模型
 */
data class FeedingData(
    val satietyValue: Int,
    val hungerStatus: String,
    val lastFeedTime: Long,
    val canFeed: Boolean,
    val feedCooldownMinutes: Int,
    val foodType: Int? = null
)
