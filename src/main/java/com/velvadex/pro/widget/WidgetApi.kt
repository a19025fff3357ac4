/*
 * Maps each backend widget endpoint to one call of WidgetHttpClient.callApiWithContext, pairing a
 * path and HTTP method with the class that the response data is parsed into. No function returns a
 * value; each one delivers the typed ApiResponse to the caller's onComplete callback. The object
 * keeps no state of its own, so calls share nothing here and may be made in any order. Only
 * loginWithEmail and feedPet pass a body; the other requests are built without one.
 */
package com.velvadex.pro.widget

/**
 * Widget API 接口层
 *
 * 封装与 Widget 相关的后端接口
 *
 * ## 接口列表
 *
 * ### 用户接口：
 * - 邮箱登录: /ai-velvadex/user/login/email
 * - 退出登录: /ai-velvadex/user/login/logout
 *
 * ### 陪伴任务接口：
 * - 获取任务数据: /ai-velvadex/pet/companionship/getData
 * - 开始任务: /ai-velvadex/pet/companionship/start
 * - 完成任务: /ai-velvadex/pet/companionship/end
 *
 * ### 喂食接口：
 * - 获取喂食数据: /ai-velvadex/pet/feeding/getData
 * - 喂宠物: /ai-velvadex/pet/feeding/feed
 *
 * ### 签到接口：
 * - 获取签到数据: /ai-velvadex/pet/checkin/getData
 * - 执行签到: /ai-velvadex/pet/checkin/doCheckIn
 */
object WidgetApi {

    /**
     * These logging prefix parts follow the same layout as the ones in WidgetPreferencesUtil.
     */
    private const val TAG = "[android]"
    private const val MODULE = "widget"
    private const val CLASS_NAME = "WidgetApi"

    // ========== 用户接口 ==========

    /**
     * 邮箱登录
     * 接口: /ai-velvadex/user/login/email
     * @param email 邮箱地址
     * @param code 验证码
     */
    fun loginWithEmail(email: String? = null, code: String? = null, onComplete: (WidgetHttpClient.ApiResponse<LoginData>) -> Unit) {
        // Both email and code default to null and go into the map unchanged, so a call without
        // arguments still sends both keys; how null values are encoded is left to
        // WidgetHttpClient.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/user/login/email",
                method = "POST",
                body = mapOf("loginEmail" to email, "code" to code)
            ),
            LoginData::class.java,
            onComplete
        )
    }

    /**
     * 退出登录
     * 接口: /ai-velvadex/user/login/logout
     */
    fun logout(onComplete: (WidgetHttpClient.ApiResponse<String>) -> Unit) {
        // Logout is a GET without a body, and its data is read as a plain String. Nothing here
        // removes the saved token, because that is done by WidgetPreferencesUtil.clearLoginState.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/user/login/logout",
                method = "GET"
            ),
            String::class.java,
            onComplete
        )
    }

    // ========== 陪伴任务接口 ==========

    /**
     * 获取陪伴任务数据
     * 接口: /ai-velvadex/pet/companionship/getData
     */
    fun getCompanionshipData(onComplete: (WidgetHttpClient.ApiResponse<CompanionshipData>) -> Unit) {
        // This is a GET without a body whose data is parsed into CompanionshipData.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/companionship/getData",
                method = "GET"
            ),
            CompanionshipData::class.java,
            onComplete
        )
    }

    /**
     * 开始陪伴任务
     * 接口: /ai-velvadex/pet/companionship/start
     */
    fun startCompanionship(onComplete: (WidgetHttpClient.ApiResponse<CompanionshipResult>) -> Unit) {
        // Start and end are both body-less POSTs parsed into CompanionshipResult, so a callback
        // can tell them apart only by which function issued it.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/companionship/start",
                method = "POST"
            ),
            CompanionshipResult::class.java,
            onComplete
        )
    }

    /**
     * 结束陪伴任务
     * 接口: /ai-velvadex/pet/companionship/end
     */
    fun endCompanionship(onComplete: (WidgetHttpClient.ApiResponse<CompanionshipResult>) -> Unit) {
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/companionship/end",
                method = "POST"
            ),
            CompanionshipResult::class.java,
            onComplete
        )
    }

    // ========== 喂食接口 ==========

    /**
     * 获取喂食页面数据
     * 接口: /ai-velvadex/pet/feeding/getData
     */
    fun getFeedingData(onComplete: (WidgetHttpClient.ApiResponse<FeedingData>) -> Unit) {
        // This is a GET without a body; FeedingData is the class its data is parsed into.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/feeding/getData",
                method = "GET"
            ),
            FeedingData::class.java,
            onComplete
        )
    }

    /**
     * 喂宠物
     * 接口: /ai-velvadex/pet/feeding/feed
     *
     * @param foodType 食物type类型（可选，为空时不传请求体）
     */
    fun feedPet(
        foodType: Int? = null,
        onComplete: (WidgetHttpClient.ApiResponse<FeedingResult>) -> Unit
    ) {
        // The key is added only when foodType is present: foodType = 3 gives {foodType=3}, and
        // null leaves the map empty.
        val requestBody = buildMap {
            foodType?.let { put("foodType", it) }
        }

        // ifEmpty turns an empty map into null, so feedPet(onComplete = ...) posts with no body
        // instead of an empty JSON object.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/feeding/feed",
                method = "POST",
                body = requestBody.ifEmpty { null }
            ),
            FeedingResult::class.java,
            onComplete
        )
    }

    // ========== 签到接口 ==========

    /**
     * 获取签到数据
     * 接口: /ai-velvadex/pet/checkin/getData
     */
    fun getCheckInData(onComplete: (WidgetHttpClient.ApiResponse<CheckInData>) -> Unit) {
        // This is a GET without a body whose data is parsed into CheckInData.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/checkin/getData",
                method = "GET"
            ),
            CheckInData::class.java,
            onComplete
        )
    }

    /**
     * 执行签到
     * 接口: /ai-velvadex/pet/checkin/doCheckIn
     */
    fun doCheckIn(onComplete: (WidgetHttpClient.ApiResponse<CheckInResult>) -> Unit) {
        // The check-in POST carries no body, so the server has to identify the user from whatever
        // WidgetHttpClient attaches to the request.
        WidgetHttpClient.callApiWithContext(
            WidgetHttpClient.HttpRequest(
                path = "/ai-velvadex/pet/checkin/doCheckIn",
                method = "POST"
            ),
            CheckInResult::class.java,
            onComplete
        )
    }
}
