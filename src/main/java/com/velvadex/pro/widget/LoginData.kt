package com.velvadex.pro.widget

import com.google.gson.annotations.SerializedName

/**
 * 登录响应数据 - 对应 user 模块接口 /ai-velvadex/user/login/email
 */
data class LoginData(
    /** 登录Token */
    @SerializedName("token")
    val token: String,

    /** 导航状态 */
    @SerializedName("navStatus")
    val navStatus: Int,

    /** 是否新用户 */
    @SerializedName("newStatus")
    val newStatus: Boolean,

    /** 是否首次设置密码 */
    @SerializedName("passwordStatus")
    val passwordStatus: Boolean,

    /** 用户ID */
    @SerializedName("userId")
    val userId: String
)
