package com.velvadex.pro.widget

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 通用 HTTP 请求客户端（Widget 模块专用）
 *
 * 特性：
 * - 响应统一包装为 ApiResponse
 * - 网络异常时自动最多尝试 3 次（每次间隔 5 秒）
 * - 统一异常处理（错误统一返回 ApiResponse）
 * - cancelAll 取消所有协程
 */
object WidgetHttpClient {

    private const val TAG = "[android]"
    private const val CLASS_NAME = "WidgetHttpClient"
    private const val MODULE = "widget.http"

    // 重试配置
    private const val MAX_RETRY_COUNT = 3
    private const val RETRY_DELAY_MS = 5000L

    // API 基础地址（系统属性 velvadex.widget.baseUrl 可改指其他服务器，如本机的服务器替身）
    private val BASE_URL: String get() = System.getProperty("velvadex.widget.baseUrl") ?: "https://test.api.example"

    // OkHttpClient 实例
    @Volatile
    private var okHttpClient: OkHttpClient? = null

    // 用户Token（由外部注入）
    @Volatile
    private var token: String? = null

    // 协程作用域（使用 SupervisorJob 确保子协程失败不相互取消）
    private val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 获取 OkHttpClient 实例（双重检查锁懒加载）
     */
    internal fun getOkHttpClient(): OkHttpClient {
        // Double-checked locking: the @Volatile field lets the unlocked read see a client built by
        // another thread. The lock ensures only one client is created, even when several first
        // calls race.
        return okHttpClient ?: synchronized(this) {
            okHttpClient ?: createOkHttpClient().also { okHttpClient = it }
        }
    }

    /**
     * 创建 OkHttpClient 实例
     */
    private fun createOkHttpClient(): OkHttpClient {
        // 日志拦截器只被创建，未加入客户端
        HttpLoggingInterceptor { message ->
            Log.d(TAG, "[$CLASS_NAME] [OkHttp] $message")
        }.apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 取消所有进行中的协程
     */
    fun cancelAll() {
        // This cancels the scope's SupervisorJob itself, not just its children. After this call,
        // jobs that callApiWithContext launches are cancelled at once and their onComplete never
        // runs.
        widgetScope.cancel()
        Log.d(TAG, "[$CLASS_NAME] [cancelAll] \u5df2\u53d6\u6d88\u6240\u6709\u534f\u7a0b")
    }

    /**
     * 获取用户Token
     */
    fun getToken(): String? {
        // 只记录 Token 是否存在及其长度
        val tokenInfo = if (token != null) "\u5b58\u5728 (\u957f\u5ea6: ${token!!.length})" else "\u4e0d\u5b58\u5728"
        // Runs at the start of each attempt in callApi, so a token saved between retries is picked
        // up by the next attempt.
        Log.d(TAG, "[$CLASS_NAME] [getToken] Token: $tokenInfo")
        return token
    }

    /**
     * 保存用户Token
     */
    fun saveToken(token: String) {
        // The token is held only in this volatile field. clearToken and shutdown are the only
        // shown code that removes it.
        this.token = token
        Log.d(TAG, "[$CLASS_NAME] [saveToken] Token \u5df2\u4fdd\u5b58 (\u957f\u5ea6: ${token.length})")
    }

    /**
     * 检查是否已登录
     */
    fun isLoggedIn(): Boolean = !token.isNullOrEmpty()

    /**
     * 清除Token
     */
    fun clearToken() {
        token = null
        Log.d(TAG, "[$CLASS_NAME] [clearToken] Token \u5df2\u6e05\u9664")
    }

    /**
     * 在 IO 线程发起请求，并用 Gson 将响应反序列化为 ApiResponse<T>
     *
     * @param request 请求配置
     * @param clazz 数据的目标类
     * @return API 响应（包含反序列化后的数据）
     */
    internal suspend fun <T> callApi(
        request: HttpRequest,
        clazz: Class<T>
    ): ApiResponse<T> = withContext(Dispatchers.IO) {
        // Retry trace: IOExceptions on attempts 0, 1 and 2 move retryCount to 1 (wait 5 s), 2
        // (wait 5 s) and 3 (no wait). The loop then ends with code -2, so the worst case adds 10
        // seconds of delay on top of the timeouts. Any non-IO exception or HTTP failure returns -1
        // at once, without a retry.
        var lastException: Exception? = null
        val fullUrl = "$BASE_URL${request.path}"
        var retryCount = 0

        while (retryCount < MAX_RETRY_COUNT) {
            try {
                // 获取 Token
                val currentToken = getToken()

                // 合并默认请求头、自定义请求头与 Authorization
                val headers = buildHeaders(request.headers, currentToken)

                // A GET never carries a body, even when one is set. DELETE may go with or without
                // one, and a POST without one goes out empty. PUT needs a body: with none, the !!
                // below throws and the generic catch returns -1.
                val requestBody = if (request.method.uppercase() != "GET" && request.body != null) {
                    gson.toJson(request.body).toRequestBody(JSON_MEDIA_TYPE)
                } else null

                // 构建 OkHttp 请求
                val httpRequest = Request.Builder().apply {
                    url(fullUrl)
                    // header() replaces rather than appends, so each name merged by buildHeaders
                    // is sent exactly once.
                    headers.forEach { (k, v) -> header(k, v) }
                    // The method is upper-cased, so "post" works like "POST". Any other verb
                    // throws IllegalArgumentException, which the generic catch turns into code -1.
                    when (request.method.uppercase()) {
                        "GET" -> get()
                        "POST" -> post(requestBody ?: "".toRequestBody())
                        "PUT" -> put(requestBody!!)
                        "DELETE" -> delete(requestBody)
                        else -> throw IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u8bf7\u6c42\u65b9\u6cd5: ${request.method}")
                    }
                }.build()

                // 第一次请求时打印 Curl 命令（隐藏 Token）
                if (retryCount == 0) {
                    // The literal "***" is passed instead of the token, so the logged
                    // Authorization line reads "Bearer ***". When there is no token, no
                    // Authorization line appears at all.
                    Log.i(TAG, "[$CLASS_NAME] [callApi] Curl Command:\n${request.toCurl(currentToken?.let { "***" })}")
                }

                // execute() blocks the thread, which is acceptable here because the whole body
                // runs on Dispatchers.IO.
                val response = getOkHttpClient().newCall(httpRequest).execute()
                val jsonString = response.body?.string()

                // isSuccessful covers HTTP 200–299. The business result is judged separately,
                // through the code parsed from the body (see ApiResponse.isSuccess).
                if (response.isSuccessful && jsonString != null) {
                    Log.d(TAG, "[$CLASS_NAME] [callApi] \u8bf7\u6c42\u6210\u529f: $fullUrl, \u72b6\u6001\u7801: ${response.code}")

                    // ApiResponse<T> 的泛型在运行时被擦除，需用 TypeToken 构造完整类型
                    val apiResponse = try {
                        // Example: with clazz = Foo::class.java this builds the type
                        // ApiResponse<Foo>, so data is parsed as Foo rather than as a generic map.
                        val parameterizedType = TypeToken.getParameterized(
                            ApiResponse::class.java,
                            clazz
                        ).type
                        gson.fromJson<ApiResponse<T>>(jsonString, parameterizedType)!!
                    } catch (e: Exception) {
                        // 解析失败（包括空结果）时返回 -1
                        Log.w(TAG, "[$CLASS_NAME] [callApi] \u89e3\u6790\u5931\u8d25: $jsonString", e)
                        ApiResponse<T>(-1, "\u54cd\u5e94\u89e3\u6790\u5931\u8d25", null)
                    }
                    // A login's token is shown as "***", as in the cURL text.
                    Log.d(TAG, "[$CLASS_NAME] [callApi] code=${apiResponse.code}, message=${apiResponse.message}, data=${(apiResponse.data as? LoginData)?.copy(token = "***") ?: apiResponse.data}")
                    // return@withContext leaves the retry loop and the whole block, so a parsed
                    // response is never retried.
                    return@withContext apiResponse
                } else {
                    Log.w(TAG, "[$CLASS_NAME] [callApi] \u8bf7\u6c42\u5931\u8d25: $fullUrl, \u72b6\u6001\u7801: ${response.code}")
                    // The body of a non-2xx response is not parsed. An HTTP 401 therefore arrives
                    // as code -1, and shouldPromptLogin cannot see it through the code check.
                    return@withContext ApiResponse(-1, "HTTP\u72b6\u6001\u7801\u9519\u8bef", null)
                }
            } catch (e: IOException) {
                lastException = e
                Log.w(TAG, "[$CLASS_NAME] [callApi] \u7f51\u7edc\u8bf7\u6c42\u5f02\u5e38: $fullUrl, retryCount=$retryCount", e)
                retryCount++

                // 最多尝试 3 次，每次间隔 5 秒
                if (retryCount < MAX_RETRY_COUNT) {
                    Log.w(TAG, "[$CLASS_NAME] [callApi] \u51c6\u5907\u91cd\u8bd5: $retryCount/$MAX_RETRY_COUNT")
                    delay(RETRY_DELAY_MS)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[$CLASS_NAME] [callApi] \u8bf7\u6c42\u5f02\u5e38: $fullUrl", e)
                return@withContext ApiResponse(-1, "\u8bf7\u6c42\u5f02\u5e38: ${e.message}", null)
            }
        }

        // Reached only after MAX_RETRY_COUNT IOExceptions, so lastException holds the last of
        // them.
        Log.e(TAG, "[$CLASS_NAME] [callApi] \u8bf7\u6c42\u5931\u8d25\uff0c\u5df2\u8fbe\u5230\u6700\u5927\u91cd\u8bd5\u6b21\u6570: $fullUrl", lastException)
        ApiResponse(-2, "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", null)
    }

    /**
     * 在 IO 线程请求，并在主线程回调结果
     *
     * @param request 请求配置
     * @param clazz 数据的目标类
     * @param onComplete 完成回调（在主线程执行）
     * @return Job 协程任务，调用方可用于生命周期管理
     */
    fun <T> callApiWithContext(
        request: HttpRequest,
        clazz: Class<T>,
        onComplete: (ApiResponse<T>) -> Unit
    ): Job {
        // Runs on widgetScope (IO dispatcher, SupervisorJob). A failure in one launched job does
        // not cancel its sibling requests.
        return widgetScope.launch {
            Log.d(TAG, "[$CLASS_NAME] [callApiWithContext] clazz=${clazz.simpleName}")
            val response = callApi(request, clazz)
            // The callback runs on the main thread. If the job was cancelled before this point,
            // onComplete is skipped.
            withContext(Dispatchers.Main) { onComplete(response) }
        }
    }

    /**
     * 构建请求头
     * @param custom 自定义请求头
     * @param token 用户Token（可选）
     */
    internal fun buildHeaders(custom: Map<String, String>, token: String?): Map<String, String> {
        // Merge order matters: defaults first, then custom values win (a custom Accept replaces
        // "application/json"). A non-null token then overwrites any custom Authorization header.
        val base = mutableMapOf<String, String>()
        // 默认请求头
        base.putAll(DEFAULT_HEADERS)
        // 自定义headers覆盖默认值
        base.putAll(custom)
        // 添加 Authorization
        if (token != null) {
            base["Authorization"] = "Bearer $token"
        }
        return base
    }

    /**
     * 生成 cURL 命令
     */
    internal fun HttpRequest.toCurl(token: String?): String {
        // The caller chooses what to show as the token, so masking depends on what it passes in
        // (callApi passes "***").
        val components = mutableListOf<String>()
        val fullUrl = "$BASE_URL$path"
        val methodStr = method.uppercase()
        // The body is serialized with the same Gson instance as the real request, so the printed
        // JSON matches what is sent.
        val bodyStr = if (body != null) gson.toJson(body) else null

        components.add("curl")
        components.add("-X $methodStr")

        // URL
        components.add("\"$fullUrl\"")

        // Headers
        buildHeaders(headers, token).forEach { (k, v) ->
            if (k == "Content-Length") {
                // 跳过 Content-Length
            } else {
                // Headers are written as "name:value" with no space. Content-Length is dropped,
                // and every other merged header is printed.
                components.add("-H \"$k:$v\"")
            }
        }

        // Body
        if (methodStr != "GET" && bodyStr != null) {
            // The body is added only for non-GET methods, mirroring callApi, where a GET never
            // carries a body.
            components.add("--data '$bodyStr'")
        }

        // Joining with " \\\n  " puts each part on its own line, with a shell line continuation
        // after each.
        return components.joinToString(" \\\n  ")
    }

    /**
     * 判断是否需要提示用户重新登录
     *
     * @param apiResponse API 响应
     * @return true 表示需要提示用户重新登录
     */
    fun <T> shouldPromptLogin(apiResponse: ApiResponse<T>): Boolean {
        // The check uses the code taken from the response body or set locally, not the HTTP
        // status. A match on the fixed message text alone is also enough.
        return apiResponse.code == 401 || apiResponse.message.contains("\u767b\u5f55\u5df2\u8fc7\u671f")
    }

    /**
     * 清理资源：清空连接池并清除 Token
     */
    fun shutdown() {
        try {
            // Only idle pooled connections are closed. The client instance is kept, so later calls
            // reuse it and reopen connections as needed.
            okHttpClient?.connectionPool?.evictAll()
            clearToken()
            Log.d(TAG, "[$CLASS_NAME] [shutdown] HTTP \u5ba2\u6237\u7aef\u5df2\u5173\u95ed")
        } catch (e: Exception) {
            Log.e(TAG, "[$CLASS_NAME] [shutdown] \u5173\u95ed\u5ba2\u6237\u7aef\u5931\u8d25", e)
        }
    }

    // ========== 超时配置（秒） ==========
    private const val CONNECT_TIMEOUT_SECONDS = 15L
    /**
     * Read and write timeouts apply per socket operation, not to the whole call. Each retry
     * attempt gets its own full budget.
     */
    private const val READ_TIMEOUT_SECONDS = 30L
    private const val WRITE_TIMEOUT_SECONDS = 30L

    // 默认请求头
    private val DEFAULT_HEADERS = mapOf(
        "Content-Type" to "application/json",
        "Accept" to "application/json",
        "X-Device" to "ANDROID",
        "X-Time-Zone" to "Asia/Shanghai",
        "X-Version-App" to "0",
        "X-Version-H5" to "3420"
    )

    // JSON 媒体类型
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // Gson 实例
    internal val gson = Gson()

    // ========== 数据类定义 ==========

    /** HTTP 请求配置 */
    data class HttpRequest(
        val path: String,
        val method: String = "GET",
        val headers: Map<String, String> = emptyMap(),
        val body: Map<String, Any?>? = null,
        val timeout: Int = 30
    )

    /** 响应包装 */
    data class ApiResponse<T>(
        val code: Int,
        val message: String,
        val data: T?
    ) {
        // Only code 200 counts as success. The locally made codes -1 (HTTP, parse or request
        // error) and -2 (retries exhausted) always count as failures.
        val isSuccess: Boolean get() = code == 200
        val isFailure: Boolean get() = !isSuccess
    }
}
