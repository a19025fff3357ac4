package com.velvadex.pro.widget

/**
 * 喂食操作结果数据
 */
data class FeedingResult(
    /** 操作是否成功 */
    val success: Boolean,
    /** 提示消息 */
    val message: String,
    /** 新的饱腹度值 */
    val newSatietyValue: Int? = null,
    /** 获得的奖励数 */
    val rewardCoins: Int? = null
)
