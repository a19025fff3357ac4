// Stand-in for the widgets' server (/ai-velvadex/...), which can't be had here: a small HTTP
// server on this machine (a free local port) that keeps each user's state and answers the nine
// paths that WidgetApi calls with the {code, message, data} envelope. Logins are by an email and
// the code that the server holds for it (given by the run or test; there is no send-code call).
// Point WidgetHttpClient at it with the system property velvadex.widget.baseUrl = baseUrl.
package com.velvadex.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

class WidgetServer(private val loginCodes: Map<String, String>) {

    /** The server's clock, in epoch milliseconds; days are counted in the default time zone. */
    var clock: () -> Long = { System.currentTimeMillis() }

    private class User(val userId: String) {
        var logins = 0
        var lastCheckInDay: LocalDate? = null
        var consecutiveDays = 0
        var totalCheckInDays = 0
        var satiety = 30
        var lastFeedTime = 0L
        var foodType: Int? = null
        var companionStart: Long? = null
        var companionMinutes = 0
    }

    private val gson = Gson()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): WidgetServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val input = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        val reply = synchronized(this) {
            val path = exchange.requestURI.path
            if (path == "/ai-velvadex/user/login/email") {
                login(input)
            } else {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val user = sessions[token]
                if (user == null) envelope(401, "登录已过期，请重新登录") else route(path, token!!, user, input)
            }
        }
        val bytes = (reply ?: "").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(path: String, token: String, user: User, input: JsonObject): String? = when (path) {
        "/ai-velvadex/user/login/logout" -> { sessions.remove(token); envelope(200, "退出成功") }
        "/ai-velvadex/pet/companionship/getData" -> envelope(200, "ok", companionshipData(user))
        "/ai-velvadex/pet/companionship/start" -> startCompanionship(user)
        "/ai-velvadex/pet/companionship/end" -> endCompanionship(user)
        "/ai-velvadex/pet/feeding/getData" -> envelope(200, "ok", feedingData(user))
        "/ai-velvadex/pet/feeding/feed" -> feed(user, input)
        "/ai-velvadex/pet/checkin/getData" -> envelope(200, "ok", checkInData(user))
        "/ai-velvadex/pet/checkin/doCheckIn" -> checkIn(user)
        else -> null
    }

    private fun login(input: JsonObject): String {
        val email = input.get("loginEmail")?.asString
        val code = input.get("code")?.asString
        if (email == null || code == null || loginCodes[email] != code) return envelope(400, "验证码错误")
        val user = users.getOrPut(email) { User("user-${users.size + 1}") }
        user.logins++
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return envelope(200, "登录成功", mapOf(
            "token" to token, "navStatus" to 0, "newStatus" to (user.logins == 1),
            "passwordStatus" to false, "userId" to user.userId
        ))
    }

    // ---- companionship: minutes between start and end add up; every 60 minutes is a level ----

    private fun companionshipData(user: User) = mapOf(
        "companionMinutes" to user.companionMinutes,
        "intimacyLevel" to intimacyLevel(user),
        "isCompanioning" to (user.companionStart != null),
        "companionSessionMinutes" to (user.companionStart?.let { minutesSince(it) } ?: 0),
        "targetMinutes" to COMPANION_TARGET_MINUTES
    )

    private fun startCompanionship(user: User): String {
        if (user.companionStart != null) return envelope(400, "已经在陪伴中")
        user.companionStart = clock()
        return envelope(200, "开始陪伴", companionshipResult(user, "开始陪伴"))
    }

    private fun endCompanionship(user: User): String {
        val start = user.companionStart ?: return envelope(400, "还没有开始陪伴")
        user.companionMinutes += minutesSince(start)
        user.companionStart = null
        return envelope(200, "陪伴结束", companionshipResult(user, "陪伴结束"))
    }

    private fun companionshipResult(user: User, message: String) = mapOf(
        "success" to true, "message" to message,
        "companionMinutes" to user.companionMinutes, "intimacyLevel" to intimacyLevel(user)
    )

    private fun intimacyLevel(user: User) = 1 + user.companionMinutes / 60

    // ---- feeding: each feed adds satiety and starts a cooldown ----

    private fun cooldownMinutesLeft(user: User): Int {
        val left = user.lastFeedTime + FEED_COOLDOWN_MINUTES * MINUTE - clock()
        return if (user.lastFeedTime == 0L || left <= 0) 0 else ((left + MINUTE - 1) / MINUTE).toInt()
    }

    private fun hungerStatus(satiety: Int) = when {
        satiety < 20 -> "starving"
        satiety < 50 -> "hungry"
        satiety < 80 -> "normal"
        else -> "full"
    }

    private fun feedingData(user: User): Map<String, Any?> {
        val cooldown = cooldownMinutesLeft(user)
        return mapOf(
            "satietyValue" to user.satiety,
            "hungerStatus" to hungerStatus(user.satiety),
            "lastFeedTime" to user.lastFeedTime,
            "canFeed" to (cooldown == 0),
            "feedCooldownMinutes" to cooldown,
            "foodType" to user.foodType
        )
    }

    private fun feed(user: User, input: JsonObject): String {
        val left = cooldownMinutesLeft(user)
        if (left > 0) return envelope(400, "喂食冷却中，请 $left 分钟后再来")
        user.satiety = minOf(100, user.satiety + FEED_SATIETY)
        user.lastFeedTime = clock()
        input.get("foodType")?.let { user.foodType = it.asInt }
        return envelope(200, "喂食成功", mapOf(
            "success" to true, "message" to "喂食成功", "newSatietyValue" to user.satiety, "rewardCoins" to FEED_REWARD
        ))
    }

    // ---- check-in: once a day; consecutive days reset after a missed day ----

    private fun today(): LocalDate = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault()).toLocalDate()

    private fun checkInData(user: User): Map<String, Any?> {
        val last = user.lastCheckInDay
        val today = today()
        val running = last != null && !last.isBefore(today.minusDays(1))
        return mapOf(
            "consecutiveDays" to (if (running) user.consecutiveDays else 0),
            "todayCheckIn" to (last == today),
            "totalCheckInDays" to user.totalCheckInDays,
            "checkInReward" to "$CHECK_IN_REWARD 金币",
            "rewardDescription" to "每日签到奖励"
        )
    }

    private fun checkIn(user: User): String {
        val today = today()
        if (user.lastCheckInDay == today) return envelope(400, "今天已经签到过了")
        user.consecutiveDays = if (user.lastCheckInDay == today.minusDays(1)) user.consecutiveDays + 1 else 1
        user.totalCheckInDays++
        user.lastCheckInDay = today
        return envelope(200, "签到成功", mapOf(
            "success" to true, "message" to "签到成功",
            "newConsecutiveDays" to user.consecutiveDays, "rewardCoins" to CHECK_IN_REWARD
        ))
    }

    private fun minutesSince(start: Long) = ((clock() - start) / MINUTE).toInt()

    private fun envelope(code: Int, message: String, data: Any? = null): String =
        gson.toJson(mapOf("code" to code, "message" to message, "data" to data))

    private companion object {
        const val MINUTE = 60_000L
        const val COMPANION_TARGET_MINUTES = 30
        const val FEED_COOLDOWN_MINUTES = 30
        const val FEED_SATIETY = 25
        const val FEED_REWARD = 5
        const val CHECK_IN_REWARD = 10
    }
}
