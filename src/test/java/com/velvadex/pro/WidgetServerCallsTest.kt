/*
 * Calls WidgetApi through WidgetHttpClient over real HTTP on the loopback address. The normal flow
 * runs against the WidgetServer stub. A socket that accepts and closes every connection tests the
 * retries, and a raw HttpServer tests error statuses and headers. The base URL reaches the client
 * through the velvadex.widget.baseUrl system property. The token is cleared when each test
 * instance is made, and the property is removed after each test.
 */
package com.velvadex.pro

import com.sun.net.httpserver.HttpServer
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.widget.CompanionshipData
import com.velvadex.pro.widget.CompanionshipResult
import com.velvadex.pro.widget.FeedingResult
import com.velvadex.pro.widget.WidgetApi
import com.velvadex.pro.widget.WidgetHttpClient
import com.velvadex.pro.widget.WidgetHttpClient.ApiResponse
import com.velvadex.stub.WidgetServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WidgetServerCallsTest {
    /**
     * A new server, knowing a single email and its code, is started for each test instance.
     */
    private val server = WidgetServer(mapOf("lele@pets.example" to "246810")).start()

    init {
        System.setProperty("velvadex.widget.baseUrl", server.baseUrl)
        WidgetHttpClient.clearToken()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("velvadex.widget.baseUrl")
    }

    /**
     * Turns a callback-style WidgetApi call into a return value by running the main looper until
     * the callback has stored a response.
     */
    private fun <T> await(call: ((ApiResponse<T>) -> Unit) -> Unit): ApiResponse<T> {
        var response: ApiResponse<T>? = null
        call { response = it }
        idleUntil { response != null }
        return response!!
    }

    @Test
    fun `login, companionship, feeding and logout against the server`() {
        // A wrong code is rejected, so the response is not a success.
        assertFalse(await { WidgetApi.loginWithEmail("lele@pets.example", "000000", it) }.isSuccess)
        val login = await { WidgetApi.loginWithEmail("lele@pets.example", "246810", it) }
        // newStatus is true because this is the first successful login for this email on this
        // server.
        assertTrue(login.data!!.newStatus)
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(login.data!!.token) })
        WidgetHttpClient.saveToken(login.data!!.token)

        val start = System.currentTimeMillis()
        // Pinning the server's clock and then moving it by 75 minutes makes the minute counts
        // exact.
        server.clock = { start }
        assertEquals(CompanionshipResult(true, "开始陪伴", 0, 1), await(WidgetApi::startCompanionship).data)
        server.clock = { start + 75 * 60_000 }
        // The running session shows 75 minutes, but the stored minutes stay 0, and so the level
        // stays 1, until the session ends.
        assertEquals(CompanionshipData(0, 1, true, 75, 30), await(WidgetApi::getCompanionshipData).data)
        // Ending the session adds 75 minutes, so the level becomes 1 + 75 / 60 = 2.
        assertEquals(CompanionshipResult(true, "陪伴结束", 75, 2), await(WidgetApi::endCompanionship).data)
        // Satiety goes from 30 to 55 (30 + 25), and the reward is 5 coins. The food type sent with
        // the feed, 2, is what getFeedingData reports next.
        assertEquals(FeedingResult(true, "喂食成功", 55, 5), await<FeedingResult> { WidgetApi.feedPet(2, it) }.data)
        assertEquals(2, await(WidgetApi::getFeedingData).data!!.foodType)

        assertTrue(await(WidgetApi::logout).isSuccess)
        // Logout removed the session, so a call with the same token now gets 401, and the client
        // asks for a new login.
        val expired = await(WidgetApi::getCheckInData)
        assertEquals(401, expired.code)
        assertTrue(WidgetHttpClient.shouldPromptLogin(expired))
    }

    @Test
    fun `a bad token is told to log in, and the curl text in the log hides the token`() {
        WidgetHttpClient.saveToken("forged-token")
        val response = await(WidgetApi::getFeedingData)
        // The server never issued this token, so the answer is 401 with no data.
        assertEquals(401 to null, response.code to response.data)
        assertTrue(WidgetHttpClient.shouldPromptLogin(response))
        val logs = ShadowLog.getLogs().joinToString("\n") { it.msg }
        // The curl line written to the log shows *** in place of the bearer token.
        assertTrue(logs.contains("-H \"Authorization:Bearer ***\""))
        assertFalse(logs.contains("forged-token"))
    }

    @Test
    fun `with nothing listening the client tries three times, then answers -2`() {
        // Port 0 takes a free port. The thread below accepts each connection and closes it at
        // once, counting each one, so every request fails. The thread ends when accept throws
        // after the socket is closed.
        val refusing = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val tries = AtomicInteger()
        Thread { while (true) { runCatching { refusing.accept().also { tries.incrementAndGet() }.close() }.onFailure { return@Thread } } }.start()
        System.setProperty("velvadex.widget.baseUrl", "http://127.0.0.1:${refusing.localPort}")
        val response = await(WidgetApi::getCheckInData)
        refusing.close()
        assertEquals(-2 to 3, response.code to tries.get())
    }

    @Test
    fun `HTTP errors and unreadable bodies answer -1 at once, and the headers carry the token`() {
        val requests = mutableListOf<Map<String, String?>>()
        val raw = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        raw.createContext("/") { exchange ->
            requests += listOf("Authorization", "X-Device", "Content-Type").associateWith { exchange.requestHeaders.getFirst(it) }
            // The getData path gets status 500 with "{}", and every other path gets 200 with a
            // body that is not JSON. Both calls answer -1.
            val (status, body) = if (exchange.requestURI.path.endsWith("getData")) 500 to "{}" else 200 to "not json"
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        raw.start()
        System.setProperty("velvadex.widget.baseUrl", "http://127.0.0.1:${raw.address.port}")
        WidgetHttpClient.saveToken("t-1")
        try {
            assertEquals(-1, await(WidgetApi::getFeedingData).code)
            assertEquals(-1, await(WidgetApi::doCheckIn).code)
        } finally {
            raw.stop(0)
        }
        // Exactly one request for each call shows that these failures are not retried, unlike the
        // refused connections that end in -2.
        assertEquals(2, requests.size)
        assertEquals(mapOf("Authorization" to "Bearer t-1", "X-Device" to "ANDROID", "Content-Type" to "application/json"), requests[0])
    }
}
