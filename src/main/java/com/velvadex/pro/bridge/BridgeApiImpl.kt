/*
 * Links the app's bridge interface to the game SDK singleton and to the Android calendar provider.
 * Construction creates and configures the SDK instance and registers one listener. Every SDK event
 * then passes through handleSDKCallback, which sends payment results and product-detail results to
 * parsers. Those parsers answer the caller that ztPay, queryConsumableProducts or
 * querySubscriptionProducts left waiting in a shared companion slot. Product queries also post a
 * 30-second timeout on the main looper; the SDK result, that timeout or a newer query of the same
 * kind each answer the waiting caller and clear the slot. Calendar methods check and request
 * READ_CALENDAR, remember a past denial in the activity's preferences, and read the next 30 days
 * of events synchronously.
 */
package com.velvadex.pro.bridge

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ztgame.mobileappsdk.common.IZTLibBase
import com.ztgame.mobileappsdk.common.IZTListener
import com.ztgame.mobileappsdk.common.ZTPayInfo
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据桥接实现类
 *
 * 实现 android 层数据桥统一接口，处理平台相关功能
 * 包括SDK支付、商品查询、数据统计事件上报、日历权限与同步等
 *
 * @param activity 用于访问 Android 系统资源的 Activity
 */
class BridgeApiImpl(private val activity: Activity) : BridgeApi {

    /**
     * All state below lives in the companion, so every BridgeApiImpl instance shares it. Each
     * pending callback slot holds at most one waiting caller. A new product query answers the
     * query of its kind still waiting ("Query cancelled") before it takes the slot. Consumable
     * and subscription queries each have their own timeout slot.
     */
    companion object {
        /**
         * Every Log call in the class uses this tag, and the bracketed method names are written
         * into each message text by hand.
         */
        private const val TAG = "[android]"
        private const val MODULE = "bridge"
        private const val CLASS_NAME = "BridgeApiImpl"

        /**
         * 权限请求码 - 用于日历读取权限
         */
        private const val CALENDAR_PERMISSION_REQUEST_CODE = 1001

        /**
         * 权限请求结果回调
         */
        private var pendingPermissionCallback:
            ((CalendarPermissionStatus) -> Unit)? = null

        /**
         * SDK 支付结果回调
         */
        private var pendingPaymentCallback:
            ((Result<PaymentResult>) -> Unit)? = null

        /**
         * SDK 消耗型商品查询结果回调
         */
        private var pendingConsumableQueryCallback:
            ((Result<ConsumableProductQueryResult>) -> Unit)? = null

        /**
         * SDK 订阅型商品查询结果回调
         */
        private var pendingSubscriptionQueryCallback:
            ((Result<SubscriptionProductQueryResult>) -> Unit)? = null

        /**
         * 查询超时处理器
         */
        private val timeoutHandler = Handler(Looper.getMainLooper())
        
        /**
         * 超时任务（消耗型商品查询）
         */
        private var timeoutRunnable: Runnable? = null

        /**
         * 超时任务（订阅型商品查询）
         */
        private var subscriptionTimeoutRunnable: Runnable? = null
    }

    /**
     * 构造时初始化 SDK
     */
    init {
        // Initialization runs synchronously inside the constructor, so the SDK instance is created
        // and configured before any bridge method can be called on this object.
        Log.i(TAG, "[bridge] [BridgeApiImpl] [initializeSDK] ===== BridgeApiImpl 初始化开始 =====")
        // initializeSDK catches its own exceptions, so a failing SDK never aborts construction.
        // Later calls learn about a failed start only by finding getInstance() null.
        initializeSDK()
        Log.i(TAG, "[bridge] [BridgeApiImpl] [initializeSDK] ===== BridgeApiImpl 初始化完成 =====")
    }

    /**
     * 初始化巨人SDK (EVVENIA)
     */
    private fun initializeSDK() {
        // The steps must run in this order. newInstance creates the instance that getInstance
        // returns, and initZTGame registers the listener through which payment and query results
        // reach the pending callbacks.
        Log.i(TAG, "[bridge] [BridgeApiImpl] [initializeSDK] ===== 开始初始化巨人SDK =====")
        Log.d(
            TAG,
            "[bridge] [BridgeApiImpl] [initializeSDK] Initializing EVVENIA"
        )
        
        // An exception in any step skips every step after it and is only logged, and the
        // constructor still completes normally.
        try {
            // 步骤1: 初始化SDK实例
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] 步骤1: 调用 IZTLibBase.newInstance()"
            )
            // The instance is read back through getInstance() right after this call, and each
            // public method reads it the same way instead of keeping its own reference.
            IZTLibBase.newInstance(activity)
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] SDK instance created"
            )
            
            // 验证 SDK 实例是否创建成功
            val instance = IZTLibBase.getInstance()
            // A null here ends initialization before the listener is registered. From then on
            // ztPay and both queries answer "SDK not initialized" for as long as getInstance()
            // keeps returning null.
            if (instance == null) {
                Log.e(
                    TAG,
                    "[bridge] [BridgeApiImpl] [initializeSDK] 严重错误: newInstance 后 getInstance() 返回 null"
                )
                return
            }
            Log.i(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] SDK 实例创建成功，getInstance() 不为 null"
            )

            // 步骤2: 设置SDK回调监听器
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] 步骤2: 调用 initZTGame()"
            )
            // The anonymous listener below is the only link from the SDK back to this class.
            // Without it no pending payment or query callback is ever answered by the SDK, only by
            // the query timeouts.
            instance.initZTGame(
                "YOUR_GAME_ID",
                "如愿",
                false,
                object : IZTListener {
                    override fun onFinished(
                        what: Int,
                        errorCode: Int,
                        jsonObject: JSONObject?
                    ) {
                        Log.i(TAG, "[bridge] [BridgeApiImpl] [onFinished] SDK回调被触发")
                        Log.d(
                            TAG,
                            "[bridge] [BridgeApiImpl] [onFinished] what=$what, errorCode=$errorCode"
                        )
                        Log.d(
                            TAG,
                            "[bridge] [BridgeApiImpl] [onFinished] jsonObject=${jsonObject?.toString()}"
                        )
                        // The event is forwarded unchanged; all routing by event code happens in
                        // handleSDKCallback.
                        handleSDKCallback(what, errorCode, jsonObject)
                    }
                }
            )
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] SDK listener registered"
            )

            // 步骤3: 设置语言
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] 步骤3: 设置语言"
            )
            // Language and debug settings are applied after the listener is registered. An
            // exception at this point therefore leaves the listener working but skips the settings
            // after it.
            instance.setLocalLanguage("zh-CN")
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] Language set to zh-CN"
            )

            // 步骤4: 启用调试模式
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] 步骤4: 开启调试模式"
            )
            instance.enableDebugMode()
            Log.d(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] Debug mode enabled"
            )

            // Reaching this line only means no step threw. The SDK's own verdict on initialization
            // arrives separately as event 8 and is only logged there.
            Log.i(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] SDK 初始化完全成功"
            )

        } catch (e: Exception) {
            // The cause of a failed initialization survives only in this log entry; nothing is
            // stored for later calls to inspect.
            Log.e(
                TAG,
                "[bridge] [BridgeApiImpl] [initializeSDK] SDK 初始化失败",
                e
            )
        }
    }

    /**
     * 处理SDK回调
     *
     * @param what 回调类型 (8=INIT, 3=PAY, 81=CALLFUNCTION)
     * @param errorCode 错误码
     * @param jsonObject 回调数据
     */
    private fun handleSDKCallback(what: Int, errorCode: Int, jsonObject: JSONObject?) {
        // Routes on the event code the listener passes in. Code 8 only logs the init outcome, 3
        // settles a pending payment, and 81 goes to product-detail parsing. Any other code is
        // logged and dropped, so no pending callback is touched.
        Log.i(TAG, "[handleSDKCallback] ===== 收到SDK回调 =====")
        Log.d(TAG, "[handleSDKCallback] what=$what (INIT=8, PAY=3, CALLFUNCTION=81)")
        Log.d(TAG, "[handleSDKCallback] errorCode=$errorCode")
        Log.d(TAG, "[handleSDKCallback] jsonObject=${jsonObject?.toString()}")
        
        when (what) {
            8 -> {
                // For init, errorCode 0 counts as success. Any other value is only logged and does
                // not stop later payment or query calls from reaching the SDK.
                if (errorCode == 0) {
                    Log.i(TAG, "[handleSDKCallback] SDK initialized successfully")
                } else {
                    Log.e(TAG, "[handleSDKCallback] SDK initialization failed: $errorCode")
                }
            }
            3 -> {
                Log.i(TAG, "[handleSDKCallback] 处理支付回调")
                handlePaymentCallback(errorCode, jsonObject)
            }
            81 -> {
                Log.i(TAG, "[handleSDKCallback] 处理callFunction回调")
                handleCallFunctionCallback(errorCode, jsonObject)
            }
            else -> {
                Log.w(TAG, "[handleSDKCallback] 未处理的回调类型: what=$what")
            }
        }
    }

    /**
     * 处理支付回调
     */
    private fun handlePaymentCallback(errorCode: Int, data: JSONObject?) {
        Log.d(TAG, "[handlePaymentCallback] errorCode=$errorCode, data=${data?.toString()}")
        
        // Maps the SDK error code to a PaymentResult. Codes 0 and 20 both count as success and
        // carry the order id from order_id. Any other code is a failure that carries errmsg and
        // the code as text; for example, code 5 gives errorCode "5".
        val paymentResult = when (errorCode) {
            0 -> {
                // 支付成功
                val orderId = data?.optString("order_id")
                Log.i(TAG, "[handlePaymentCallback] Payment succeeded: orderId=$orderId")
                PaymentResult(
                    success = true,
                    orderId = orderId,
                    message = "Payment succeeded"
                )
            }
            // Code 20 is reported as success too. Callers that need to tell it apart from a fresh
            // purchase must compare the message text, because both success cases look the same
            // otherwise.
            20 -> {
                // 道具已拥有
                val orderId = data?.optString("order_id")
                Log.i(TAG, "[handlePaymentCallback] Item already owned: orderId=$orderId")
                PaymentResult(
                    success = true,
                    orderId = orderId,
                    message = "Item already owned"
                )
            }
            else -> {
                // 支付失败
                val errorMessage = data?.optString("errmsg") ?: "Payment failed"
                Log.e(TAG, "[handlePaymentCallback] Payment failed: $errorMessage")
                PaymentResult(
                    success = false,
                    message = errorMessage,
                    errorCode = errorCode.toString()
                )
            }
        }
        
        // 触发等待中的支付回调
        pendingPaymentCallback?.invoke(Result.success(paymentResult))
        // The slot is cleared after the call, so a second payment event with no new ztPay call
        // finds no callback and is only logged. Like every answer in this class, the outcome is
        // wrapped in Result.success, and failure is expressed as success=false rather than
        // Result.failure.
        pendingPaymentCallback = null
        
        Log.i(TAG, "[handlePaymentCallback] Callback invoked: success=${paymentResult.success}")
    }

    /**
     * 处理callFunction回调
     */
    private fun handleCallFunctionCallback(errorCode: Int, data: JSONObject?) {
        // Event 81 carries an object whose type field picks the handler. Both product query kinds
        // use the same SDK function and return through this event. Product details are therefore
        // told apart only by which array sits under msg: skus for consumables, subs for
        // subscriptions.
        Log.i(TAG, "[handleCallFunctionCallback] ===== 收到callFunction回调 =====")
        Log.d(TAG, "[handleCallFunctionCallback] errorCode=$errorCode")
        Log.d(TAG, "[handleCallFunctionCallback] jsonObject: ${data?.toString()}")
        
        try {
            // A missing type field and a null data object both end in the branch for an empty type
            // below, rather than in the unknown-type branch.
            val type = data?.optString("type", "") ?: ""
            Log.d(TAG, "[handleCallFunctionCallback] 提取的type字段='$type', isEmpty=${type.isEmpty()}")
            
            when (type) {
                "skuDetails" -> {
                    Log.d(TAG, "[handleCallFunctionCallback] 处理skuDetails回调")
                    // 先检查是否包含skus或subs字段，判断是哪种查询类型的返回
                    val msgData = data?.optJSONObject("msg")
                    val hasSkus = msgData?.has("skus") ?: false
                    val hasSubs = msgData?.has("subs") ?: false
                    
                    when {
                        // skus is checked before subs. A msg holding both arrays is therefore
                        // parsed only as a consumable result, and a waiting subscription query
                        // keeps waiting until its own timeout.
                        hasSkus -> {
                            Log.d(TAG, "[handleCallFunctionCallback] 检测到消耗型商品回调(skus字段)")
                            handleConsumableQueryCallback(errorCode, data)
                        }
                        hasSubs -> {
                            Log.d(TAG, "[handleCallFunctionCallback] 检测到订阅型商品回调(subs字段)")
                            handleSubscriptionQueryCallback(errorCode, data)
                        }
                        else -> {
                            // With neither array present, no parser runs, so the waiting query's
                            // timeout is not cancelled and answers it after 30 seconds.
                            Log.w(TAG, "[handleCallFunctionCallback] skuDetails回调中未找到skus或subs字段")
                        }
                    }
                }
                "paidList" -> {
                    // paidList and restore events are only logged. No bridge method waits on them,
                    // so they never settle a pending callback.
                    Log.d(TAG, "[handleCallFunctionCallback] Paid list callback")
                }
                "restore" -> {
                    Log.d(TAG, "[handleCallFunctionCallback] Restore purchase callback")
                }
                "" -> {
                    // 某些回调可能type为空但msg中包含skuDetailsList
                    val msgData = data?.optJSONObject("msg")
                    // An empty type is accepted as a product result only when msg also holds
                    // skuDetailsList. The same skus-before-subs order then decides which parser
                    // runs.
                    if (msgData?.has("skuDetailsList") == true) {
                        Log.d(TAG, "[handleCallFunctionCallback] type为空但包含skuDetailsList，按商品查询处理")
                        // 判断是消耗型还是订阅型
                        val hasSkus = msgData.has("skus")
                        val hasSubs = msgData.has("subs")
                        when {
                            hasSkus -> handleConsumableQueryCallback(errorCode, data)
                            hasSubs -> handleSubscriptionQueryCallback(errorCode, data)
                            else -> Log.w(TAG, "[handleCallFunctionCallback] 未找到商品数据字段")
                        }
                    } else {
                        Log.w(TAG, "[handleCallFunctionCallback] type为空且无法识别回调类型: ${data?.toString()}")
                    }
                }
                else -> {
                    // Unknown types are logged with the whole payload and leave all pending
                    // callbacks and timeouts as they are.
                    Log.w(TAG, "[handleCallFunctionCallback] Unknown type: '$type', 完整数据: ${data?.toString()}")
                }
            }
        } catch (e: Exception) {
            // The parsers catch their own parse errors, so this catch covers only the routing.
            // After it, the waiting query is answered by its timeout.
            Log.e(TAG, "[handleCallFunctionCallback] Failed to handle callback", e)
        }
    }

    /**
     * 处理消耗型商品查询回调
     */
    private fun handleConsumableQueryCallback(errorCode: Int, data: JSONObject?) {
        // Settles the waiting consumable query. It cancels that query's timeout, turns each entry
        // of msg.skus into a ConsumableProduct, and answers the caller once with success tied to
        // errorCode == 0.
        Log.d(TAG, "[handleConsumableQueryCallback] errorCode=$errorCode")
        
        // 取消超时任务
        timeoutRunnable?.let {
            // The timeout is cancelled before parsing, so it cannot deliver a second result after
            // this one.
            timeoutHandler.removeCallbacks(it)
            Log.d(TAG, "[handleConsumableQueryCallback] 已取消超时任务")
        }
        // Clearing the field means the next queryConsumableProducts call finds no runnable to
        // remove for a query that has already been settled.
        timeoutRunnable = null
        
        try {
            // 解析消耗型商品信息
            val msgData = data?.optJSONObject("msg")
            val skusArray = msgData?.optJSONArray("skus")
            
            // Products are collected even when errorCode is non-zero, so a failed result still
            // carries whatever the SDK put under skus.
            val products = mutableListOf<ConsumableProduct>()
            if (skusArray != null) {
                Log.d(TAG, "[handleConsumableQueryCallback] 解析消耗型商品列表,数量=${skusArray.length()}")
                // getJSONObject throws for an entry that is not an object. That abandons the whole
                // list and sends control to the catch below; the bad entry is not simply skipped.
                for (i in 0 until skusArray.length()) {
                    val sku = skusArray.getJSONObject(i)
                    // Missing text fields become empty strings, the currency defaults to USD and
                    // the micros amount to 0. For example, an entry holding only productId
                    // "gem_100" yields an empty price, currency "USD" and priceAmountMicros 0.
                    val productId = sku.optString("productId", "")
                    val price = sku.optString("price", "")
                    val originalPrice = sku.optString("original_price", "")
                    val priceCurrencyCode = sku.optString("price_currency_code", "USD")
                    val priceAmountMicros = sku.optLong("price_amount_micros", 0)
                    val localizedTitle = sku.optString("localizedTitle", "")
                    val localizedDescription = sku.optString("localizedDescription", "")
                    
                    Log.d(TAG, "[handleConsumableQueryCallback] 商品[$i]: productId=$productId, title=$localizedTitle, price=$price")
                    
                    products.add(
                        ConsumableProduct(
                            productId = productId,
                            price = price,
                            originalPrice = originalPrice,
                            priceCurrencyCode = priceCurrencyCode,
                            priceAmountMicros = priceAmountMicros,
                            localizedTitle = localizedTitle,
                            localizedDescription = localizedDescription
                        )
                    )
                }
            } else {
                Log.w(TAG, "[handleConsumableQueryCallback] 未找到消耗型商品列表(skus字段)")
            }
            
            // success follows only the SDK error code. So errorCode 0 with no skus array gives
            // success=true and an empty product list.
            val queryResult = ConsumableProductQueryResult(
                success = errorCode == 0,
                products = products,
                message = if (errorCode == 0) "Query succeeded" else "Query failed"
            )
            
            Log.i(TAG, "[handleConsumableQueryCallback] Query completed: ${products.size} products")
            
            // 触发等待中的回调
            pendingConsumableQueryCallback?.invoke(Result.success(queryResult))
            // The slot is cleared after the call, so a repeated SDK event for this query finds no
            // caller, unless a newer query has stored one in the meantime.
            pendingConsumableQueryCallback = null
        } catch (e: Exception) {
            // Reached on a malformed entry. The caller still gets exactly one answer, with
            // success=false and the exception message, and any products parsed before the failure
            // are dropped.
            Log.e(TAG, "[handleConsumableQueryCallback] Failed to parse query result", e)
            
            // 发生异常时也要触发回调，避免一直等待
            val errorResult = ConsumableProductQueryResult(
                success = false,
                products = emptyList(),
                message = "Failed to parse query result: ${e.message}"
            )
            
            pendingConsumableQueryCallback?.invoke(Result.success(errorResult))
            pendingConsumableQueryCallback = null
        }
    }

    /**
     * 处理订阅型商品查询回调
     */
    private fun handleSubscriptionQueryCallback(errorCode: Int, data: JSONObject?) {
        // Follows the same flow as the consumable handler, but reads msg.subs and builds nested
        // pricing phases and offer tags for each subscription.
        Log.d(TAG, "[handleSubscriptionQueryCallback] errorCode=$errorCode")
        
        // 取消超时任务
        subscriptionTimeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
            Log.d(TAG, "[handleSubscriptionQueryCallback] 已取消超时任务")
        }
        // Cleared here, as in the consumable handler, so the next querySubscriptionProducts call
        // does not remove a runnable that has already been handled.
        subscriptionTimeoutRunnable = null
        
        try {
            // 解析订阅型商品信息
            val msgData = data?.optJSONObject("msg")
            val subsArray = msgData?.optJSONArray("subs")
            
            val products = mutableListOf<SubscriptionProduct>()
            if (subsArray != null) {
                Log.d(TAG, "[handleSubscriptionQueryCallback] 解析订阅型商品列表,数量=${subsArray.length()}")
                for (i in 0 until subsArray.length()) {
                    val sub = subsArray.getJSONObject(i)
                    val productId = sub.optString("productId", "")
                    val localizedTitle = sub.optString("localizedTitle", "")
                    val localizedDescription = sub.optString("localizedDescription", "")
                    // groupId, type, name, offerIdToken and basePlanId are copied with no explicit
                    // default, unlike productId and the two title fields.
                    val groupId = sub.optString("groupId")
                    val type = sub.optString("type")
                    val name = sub.optString("name")
                    val offerIdToken = sub.optString("offerIdToken")
                    val basePlanId = sub.optString("basePlanId")
                    
                    // 解析定价阶段
                    val pricingPhases = mutableListOf<SubscriptionPricingPhase>()
                    // Amounts and cycle counts stay strings, while billingPeriod and
                    // recurrenceMode are read as longs that default to 0. A phase holding only
                    // formattedPrice still produces an entry, with currency "USD", cycle count "0"
                    // and amount "0".
                    val pricingPhasesArray = sub.optJSONArray("pricingPhases")
                    if (pricingPhasesArray != null) {
                        for (j in 0 until pricingPhasesArray.length()) {
                            // A phase that is not a JSON object makes getJSONObject throw. The
                            // whole query then goes to the catch below, not just this product.
                            val phase = pricingPhasesArray.getJSONObject(j)
                            pricingPhases.add(
                                SubscriptionPricingPhase(
                                    priceCurrencyCode = phase.optString("priceCurrencyCode", "USD"),
                                    billingCycleCount = phase.optString("billingCycleCount", "0"),
                                    priceAmountMicros = phase.optString("priceAmountMicros", "0"),
                                    billingPeriod = phase.optLong("billingPeriod", 0),
                                    formattedPrice = phase.optString("formattedPrice"),
                                    recurrenceMode = phase.optLong("recurrenceMode", 0)
                                )
                            )
                        }
                    }
                    
                    // Offer tags keep their array order. optString turns a non-string element into
                    // text instead of rejecting it, so the list always has one tag per array
                    // element.
                    val offerTags = mutableListOf<String>()
                    val offerTagsArray = sub.optJSONArray("offerTags")
                    if (offerTagsArray != null) {
                        for (j in 0 until offerTagsArray.length()) {
                            offerTags.add(offerTagsArray.optString(j))
                        }
                    }
                    
                    Log.d(TAG, "[handleSubscriptionQueryCallback] 商品[$i]: productId=$productId, title=$localizedTitle, phases=${pricingPhases.size}")
                    
                    products.add(
                        SubscriptionProduct(
                            productId = productId,
                            localizedTitle = localizedTitle,
                            localizedDescription = localizedDescription,
                            groupId = groupId,
                            pricingPhases = pricingPhases,
                            type = type,
                            name = name,
                            offerIdToken = offerIdToken,
                            basePlanId = basePlanId,
                            offerTags = offerTags
                        )
                    )
                }
            } else {
                Log.w(TAG, "[handleSubscriptionQueryCallback] 未找到订阅型商品列表(subs字段)")
            }
            
            // As with consumables, success depends only on errorCode. A missing subs array with
            // code 0 still reports success with an empty list.
            val queryResult = SubscriptionProductQueryResult(
                success = errorCode == 0,
                products = products,
                message = if (errorCode == 0) "Query succeeded" else "Query failed"
            )
            
            Log.i(TAG, "[handleSubscriptionQueryCallback] Query completed: ${products.size} products")
            
            // 触发等待中的回调
            pendingSubscriptionQueryCallback?.invoke(Result.success(queryResult))
            pendingSubscriptionQueryCallback = null
        } catch (e: Exception) {
            // Any malformed product or phase lands here. The caller gets one answer with
            // success=false and no products, even if earlier subscriptions had parsed.
            Log.e(TAG, "[handleSubscriptionQueryCallback] Failed to parse query result", e)
            
            // 发生异常时也要触发回调，避免一直等待
            val errorResult = SubscriptionProductQueryResult(
                success = false,
                products = emptyList(),
                message = "Failed to parse query result: ${e.message}"
            )
            
            pendingSubscriptionQueryCallback?.invoke(Result.success(errorResult))
            pendingSubscriptionQueryCallback = null
        }
    }

    /**
     * 检查日历权限状态
     *
     * 需要在 AndroidManifest.xml 中声明权限：
     * <uses-permission android:name="android.permission.READ_CALENDAR" />
     *
     * @return CalendarPermissionStatus 权限状态
     */
    override fun checkCalendarPermission(): CalendarPermissionStatus {
        // Works out a four-way status from the grant state, the rationale flag and the stored
        // has_requested_calendar preference, without ever showing a dialog.
        Log.d(TAG, "[checkCalendarPermission] Checking calendar permission")

        val hasPermission = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

        val status = when {
            hasPermission -> {
                Log.i(TAG, "[checkCalendarPermission] Permission granted")
                CalendarPermissionStatus.GRANTED
            }
            // The system returns true for the rationale only after a denial that still allows
            // asking again. So this branch means denied but still requestable.
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.READ_CALENDAR
            ) -> {
                Log.i(TAG, "[checkCalendarPermission] Permission denied (can request again)")
                CalendarPermissionStatus.DENIED
            }
            else -> {
                // 检查是否是第一次请求
                val hasRequestedBefore = activity.getPreferences(
                    Activity.MODE_PRIVATE
                ).getBoolean("has_requested_calendar", false)

                // A false rationale alone is ambiguous: it holds both before the first request and
                // after a denial the system will no longer ask about. The stored flag separates
                // the two. With the flag unset the result is NOT_DETERMINED; with it set,
                // PERMANENTLY_DENIED.
                if (!hasRequestedBefore) {
                    Log.i(TAG, "[checkCalendarPermission] Permission not determined")
                    CalendarPermissionStatus.NOT_DETERMINED
                } else {
                    Log.i(TAG, "[checkCalendarPermission] Permission permanently denied")
                    CalendarPermissionStatus.PERMANENTLY_DENIED
                }
            }
        }

        return status
    }

    /**
     * 请求日历权限
     *
     * 已授权时直接返回 GRANTED；已请求过且系统不再提示时返回 PERMANENTLY_DENIED；
     * 否则弹出系统权限弹窗（用户拒绝过时先记录请求标记），返回 NOT_DETERMINED
     *
     * @return CalendarPermissionStatus 权限请求结果
     */
    override fun requestCalendarPermission(): CalendarPermissionStatus {
        // The return value never carries the user's answer to the dialog. That answer is seen only
        // by handlePermissionResult, which reacts to request code 1001, or by a later
        // checkCalendarPermission call.
        Log.d(TAG, "[requestCalendarPermission] Requesting calendar permission")

        // 先检查是否已有权限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "[requestCalendarPermission] Permission already granted")
            return CalendarPermissionStatus.GRANTED
        }

        // 检查是否被永久拒绝
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.READ_CALENDAR
            )
        ) {
            // getPreferences reads a file tied to this activity's class. A different activity
            // hosting the bridge would therefore start without the stored flag and see
            // NOT_DETERMINED again.
            val hasRequestedBefore = activity.getPreferences(
                Activity.MODE_PRIVATE
            ).getBoolean("has_requested_calendar", false)

            // With no flag stored yet, a false rationale means the permission has never been
            // denied (never asked, or the dialog was dismissed), so execution falls through to the
            // request. The flag is written below only when the user has denied once, so a false
            // rationale after this request means Android will not ask again.
            if (hasRequestedBefore) {
                Log.i(TAG, "[requestCalendarPermission] Permission permanently denied, cannot request")
                return CalendarPermissionStatus.PERMANENTLY_DENIED
            }
        }

        // 标记已请求过权限
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)) {
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once. A checkCalendarPermission call right after this therefore already sees the
            // flag.
            activity.getPreferences(Activity.MODE_PRIVATE)
                .edit()
                .putBoolean("has_requested_calendar", true)
                .apply()
        }

        // 请求权限（系统原生弹窗）
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_CALENDAR),
            CALENDAR_PERMISSION_REQUEST_CODE
        )

        Log.i(TAG, "[requestCalendarPermission] Permission request sent")
        // NOT_DETERMINED here means a system dialog may now be showing. It does not mean the user
        // has never been asked.
        return CalendarPermissionStatus.NOT_DETERMINED
    }

    /**
     * 同步日历事件
     *
     * @return CalendarSyncResult 同步结果
     * @throws Exception 权限不足或平台错误
     */
    override fun syncCalendar(): CalendarSyncResult {
        // Only GRANTED lets the sync proceed. Every other status, including DENIED and
        // NOT_DETERMINED, throws with a PERMISSION_DENIED prefix before the provider is queried.
        Log.d(TAG, "[syncCalendar] Starting calendar sync")

        val permissionStatus = checkCalendarPermission()
        if (permissionStatus != CalendarPermissionStatus.GRANTED) {
            Log.e(TAG, "[syncCalendar] Calendar permission not granted: $permissionStatus")
            throw Exception("PERMISSION_DENIED: Calendar permission not granted")
        }

        // Read failures are rethrown as a plain Exception with a PLATFORM_ERROR prefix, so callers
        // tell the two failure kinds apart by message prefix. Only the original message is carried
        // over.
        try {
            val events = fetchCalendarEvents()

            Log.i(TAG, "[syncCalendar] Sync completed: ${events.size} events")

            // syncedCount equals the number of parsed events. It can be lower than the cursor's
            // row count when rows fail to read.
            return CalendarSyncResult(
                success = true,
                events = events,
                syncedCount = events.size,
                providerMessage = "Sync completed successfully"
            )

        } catch (e: Exception) {
            Log.e(TAG, "[syncCalendar] Failed to sync calendar", e)
            throw Exception("PLATFORM_ERROR: Failed to sync calendar: ${e.message}")
        }
    }

    /**
     * 从 Android 日历提供者获取事件
     *
     * @return List<CalendarEvent> 日历事件列表
     * @throws Exception 读取日历失败
     */
    private fun fetchCalendarEvents(): List<CalendarEvent> {
        // Queries Events rows whose start falls in the window from local midnight today to 30 days
        // later, oldest first, across every calendar the provider returns to this app.
        val events = mutableListOf<CalendarEvent>()
        val contentResolver: ContentResolver = activity.contentResolver

        // 查询从今天零点起 30 天内的事件
        val calendar = Calendar.getInstance()
        // Zeroing the four time fields moves the start to local midnight, so events earlier today
        // are included. For example, a call at 15:20 on day D gives a window from 00:00 on day D
        // to 00:00 on day D+30.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startTime = calendar.timeInMillis

        // Calendar.add rolls over month and year ends, so the 30-day window needs no special case
        // at the end of a month.
        calendar.add(Calendar.DATE, 30)
        val endTime = calendar.timeInMillis

        Log.d(TAG, "[fetchCalendarEvents] Query range: ${Date(startTime)} to ${Date(endTime)}")

        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.CALENDAR_DISPLAY_NAME
        )

        // Only DTSTART is compared, inclusive at both ends. An event that began before midnight
        // and is still running is left out, while one starting exactly at endTime is kept. Events
        // rows are queried, not instances, so a repeating series is matched by the start stored on
        // its row.
        val selection = "(${CalendarContract.Events.DTSTART} >= ? AND " +
            "${CalendarContract.Events.DTSTART} <= ?)"
        // Both bounds are passed as bound arguments in epoch milliseconds, the unit DTSTART is
        // stored in, so no value is spliced into the SQL text.
        val selectionArgs = arrayOf(startTime.toString(), endTime.toString())
        val sortOrder = CalendarContract.Events.DTSTART + " ASC"

        // A null cursor skips the loop and the method returns an empty list. use closes the cursor
        // even if something outside the inner try throws.
        contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor: Cursor ->
            Log.d(TAG, "[fetchCalendarEvents] Found ${cursor.count} events")

            while (cursor.moveToNext()) {
                try {
                    // Every column read here is in the projection, so each getColumnIndex
                    // resolves. A null title becomes "Untitled" and a null calendar name
                    // "Unknown", while description and location may stay null. allDay is true only
                    // when the column holds exactly 1.
                    val event = CalendarEvent(
                        id = cursor.getString(
                            cursor.getColumnIndex(CalendarContract.Events._ID)
                        ),
                        title = cursor.getString(
                            cursor.getColumnIndex(CalendarContract.Events.TITLE)
                        ) ?: "Untitled",
                        description = cursor.getString(
                            cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)
                        ),
                        startTime = cursor.getLong(
                            cursor.getColumnIndex(CalendarContract.Events.DTSTART)
                        ),
                        endTime = cursor.getLong(
                            cursor.getColumnIndex(CalendarContract.Events.DTEND)
                        ),
                        location = cursor.getString(
                            cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)
                        ),
                        allDay = cursor.getInt(
                            cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)
                        ) == 1,
                        calendarName = cursor.getString(
                            cursor.getColumnIndex(
                                CalendarContract.Events.CALENDAR_DISPLAY_NAME
                            )
                        ) ?: "Unknown"
                    )

                    events.add(event)
                } catch (e: Exception) {
                    // A row that fails to read is logged and skipped, and the loop goes on with
                    // the next row instead of failing the whole sync.
                    Log.w(TAG, "[fetchCalendarEvents] Failed to parse event", e)
                }
            }
        }

        Log.i(TAG, "[fetchCalendarEvents] Successfully fetched ${events.size} events")
        return events
    }

    /**
     * 处理权限请求结果
     *
     * @param requestCode 权限请求码
     * @param permissions 权限数组
     * @param grantResults 授权结果数组
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the calendar request code is handled, and only the first grant result is read. An
        // empty result array maps to DENIED, never to PERMANENTLY_DENIED, and this method never
        // touches the stored flag.
        if (requestCode == CALENDAR_PERMISSION_REQUEST_CODE) {
            val status = if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                CalendarPermissionStatus.GRANTED
            } else {
                CalendarPermissionStatus.DENIED
            }

            Log.i(TAG, "[handlePermissionResult] Calendar permission result: $status")

            // 调用待处理的回调
            pendingPermissionCallback?.invoke(status)
            // The slot holds one callback and is cleared after use, so a second result for the
            // same request code finds nothing to invoke.
            pendingPermissionCallback = null
        }
    }

    // ========== SDK 支付接口实现 ==========

    /**
     * 调用巨人SDK支付功能
     *
     * 1. 检查SDK初始化状态
     * 2. 构建ZTPayInfo对象
     * 3. 通过回调异步返回结果
     *
     * @param request 支付请求数据
     * @param callback 异步回调函数，返回 Result<PaymentResult>
     */
    override fun ztPay(
        request: PaymentRequest,
        callback: (Result<PaymentResult>) -> Unit
    ) {
        // Builds a ZTPayInfo from the request, stores the callback in the shared payment slot,
        // then starts the SDK payment. The answer arrives later from handlePaymentCallback on
        // event 3; only failures found here answer synchronously.
        Log.i(
            TAG,
            "========== [ztPay] 开始支付流程 =========="
        )
        Log.d(
            TAG,
            "[ztPay] Starting payment: productId=${request.productId}, amount=${request.amount}"
        )

        try {
            // 检查SDK是否已初始化
            Log.d(
                TAG,
                "[ztPay] 检查 SDK 是否已初始化..."
            )
            // A null instance answers at once with SDK_NOT_INITIALIZED, without storing the
            // callback or touching a payment already waiting.
            val sdkInstance = IZTLibBase.getInstance()
            if (sdkInstance == null) {
                Log.e(
                    TAG,
                    "[ztPay] ❌❌❌ 严重错误: SDK 未初始化，getInstance() 返回 null ❌❌❌"
                )
                Log.e(
                    TAG,
                    "[ztPay] 这说明 initializeSDK() 没有成功执行，或者 IZTLibBase.newInstance() 失败了"
                )
                callback(
                    Result.success(
                        PaymentResult(
                            success = false,
                            message = "SDK not initialized",
                            errorCode = "SDK_NOT_INITIALIZED"
                        )
                    )
                )
                return
            }
            Log.i(
                TAG,
                "[ztPay] ✅ SDK 已初始化，getInstance() 不为 null"
            )

            // 构建ZTPayInfo对象
            val payInfo = ZTPayInfo().apply {
                // 商品金额
                amount = request.amount.toInt()
                
                // 商品名称
                productName = request.productName
                
                // 货币名称
                moneyName = request.moneyName
                
                // 游戏商品ID
                productId = request.productId
                
                // 扩展字段
                extra = request.extra ?: ""
                
                // 服务器ID
                zoneId = request.zoneId ?: "1"
                
                // 用户OPENID
                openid = request.openid ?: ""
                
                // 如果是订阅支付，设置orderType和tradeInfo
                if (request.orderType != null && request.tradeInfo != null) {
                    // orderType and tradeInfo are copied only when both are present. With just one
                    // of them set, the payment goes out with neither.
                    orderType = request.orderType
                    
                    tradeInfo = request.tradeInfo
                    
                    Log.d(TAG, "[ztPay] Subscription payment: orderType=${request.orderType}")
                }
            }

            // The callback is stored before payZTGame, so a result reported during that call still
            // finds it. Only one payment callback can wait at a time, and each ztPay call
            // overwrites the stored one.
            Log.i(TAG, "[ztPay] Calling SDK payment with productId=${request.productId}")
            
            // 保存回调，等待 SDK 回调时调用
            pendingPaymentCallback = callback
            
            // 调用巨人SDK支付
            sdkInstance.payZTGame(payInfo)
            
            // Payments get no timeout, unlike product queries. The stored callback waits until the
            // SDK reports event 3.
            Log.d(TAG, "[ztPay] Payment request submitted, waiting for SDK callback...")
            
        } catch (e: Exception) {
            // Exceptions from building the pay info or from the SDK call are reported as
            // PAYMENT_FAILED, carrying the exception message.
            Log.e(TAG, "[ztPay] Payment failed", e)
            callback(
                Result.success(
                    PaymentResult(
                        success = false,
                        message = "Payment failed: ${e.message}",
                        errorCode = "PAYMENT_FAILED"
                    )
                )
            )
        }
    }

    /**
     * 查询消耗型商品详情
     *
     * 1. 调用 SDK 的 callFunction 方法查询商品详情
     * 2. 通过 SDK 回调异步返回结果
     * 3. 支持批量查询
     *
     * @param skus 商品标识列表
     * @param callback 异步回调函数，返回 Result<ConsumableProductQueryResult>
     */
    override fun queryConsumableProducts(
        skus: List<String>,
        callback: (Result<ConsumableProductQueryResult>) -> Unit
    ) {
        // Replaces any waiting consumable query and sends the SKU list to the SDK's
        // querySkuDetailsAsync with productType 0. It then arms a 30-second timeout, and the
        // answer comes from the consumable handler, the timeout or a later query.
        Log.d(TAG, "[queryConsumableProducts] Querying consumable products: skus=$skus")

        try {
            // 取消任何之前的超时任务
            timeoutRunnable?.let {
                // The old timeout is removed first, so it cannot fire against the callback that is
                // stored further down.
                timeoutHandler.removeCallbacks(it)
                Log.d(TAG, "[queryConsumableProducts] 已取消之前的超时任务")
            }
            // A query still waiting has just lost its timeout, so its caller is answered now
            // instead of waiting forever; this query takes its place.
            pendingConsumableQueryCallback?.invoke(
                Result.success(
                    ConsumableProductQueryResult(
                        success = false,
                        products = emptyList(),
                        message = "Query cancelled: replaced by a newer query"
                    )
                )
            )
            pendingConsumableQueryCallback = null
            
            // 检查SDK是否已初始化
            val sdkInstance = IZTLibBase.getInstance()
            // The earlier caller was already answered above. This early return leaves no
            // consumable query waiting, and only the new caller is told the SDK is missing.
            if (sdkInstance == null) {
                Log.e(TAG, "[queryConsumableProducts] SDK not initialized")
                callback(
                    Result.success(
                        ConsumableProductQueryResult(
                            success = false,
                            products = emptyList(),
                            message = "SDK not initialized"
                        )
                    )
                )
                return
            }

            // 构建查询参数
            val skusJson = JSONArray(skus)
            // JSONArray(skus) turns the list into a JSON array of strings. For example,
            // listOf("a", "b") becomes ["a","b"], which the SDK receives as one string parameter.
            val skusJsonString = skusJson.toString()
            Log.d(TAG, "[queryConsumableProducts] SKUs JSON: $skusJsonString")
            
            // All parameters are strings. productType "0" here is the only difference from the
            // subscription request, which sends "2"; results are routed back by the skus array,
            // not by this value.
            val paramsMap = HashMap<String, String>()
            paramsMap["type"] = "fromBase"
            paramsMap["skus"] = skusJsonString
            paramsMap["productType"] = "0"  // 消耗型商品
            
            Log.d(TAG, "[queryConsumableProducts] 调用参数: $paramsMap")
            
            // The callback is stored before callFunction, so a result delivered synchronously from
            // inside the call still finds it. Only one consumable query can wait at a time; an
            // earlier one still waiting was answered above.
            Log.i(TAG, "[queryConsumableProducts] 开始查询消耗型商品: SKU数量=${skus.size}")

            // 保存回调，等待 SDK 回调时调用
            pendingConsumableQueryCallback = callback

            // 调用 SDK 的 callFunction 方法
            // skus: SKU列表 (JSON字符串)
            // productType: "0" 表示消耗型商品
            sdkInstance.callFunction("querySkuDetailsAsync", paramsMap)

            // If the SDK answered synchronously inside callFunction, the handler has already
            // cleared the slot. The timeout posted next then finds no callback and only clears its
            // own field.
            Log.d(TAG, "[queryConsumableProducts] SDK callFunction 调用成功，等待SDK回调...")
            
            // 设置超时保护（30秒）
            timeoutRunnable = Runnable {
                // The null check keeps the timeout from answering a second time after the SDK
                // result has settled the query. skusJsonString is captured so the log names the
                // query that timed out.
                if (pendingConsumableQueryCallback != null) {
                    Log.e(TAG, "[queryConsumableProducts] !!!查询超时!!! 30秒内未收到SDK回调")
                    Log.e(TAG, "[queryConsumableProducts] 超时查询参数: skus=$skusJsonString")
                    pendingConsumableQueryCallback?.invoke(
                        Result.success(
                            ConsumableProductQueryResult(
                                success = false,
                                products = emptyList(),
                                message = "Query timeout: No SDK callback received within 30 seconds"
                            )
                        )
                    )
                    pendingConsumableQueryCallback = null
                }
                // The runnable clears its own field, so the next query and the handler find no
                // armed timeout left to remove.
                timeoutRunnable = null
            }
            // The runnable is posted to the main-looper handler, so the timeout body runs on the
            // main thread 30000 ms after this call unless removed first.
            timeoutHandler.postDelayed(timeoutRunnable!!, 30000) // 30秒
            Log.d(TAG, "[queryConsumableProducts] 已设置30秒超时保护")

        } catch (e: Exception) {
            // Failures while building parameters or calling callFunction answer the caller
            // directly, with "Query failed" and the exception message.
            Log.e(TAG, "[queryConsumableProducts] Query failed", e)
            callback(
                Result.success(
                    ConsumableProductQueryResult(
                        success = false,
                        products = emptyList(),
                        message = "Query failed: ${e.message}"
                    )
                )
            )
        }
    }

    /**
     * 查询订阅型商品详情
     *
     * 1. 调用 SDK 的 callFunction 方法查询订阅型商品详情
     * 2. 通过 SDK 回调异步返回结果
     * 3. 支持批量查询
     * 4. 返回订阅相关的详细信息（定价阶段、优惠标签等）
     *
     * @param skus 订阅商品标识列表
     * @param callback 异步回调函数，返回 Result<SubscriptionProductQueryResult>
     */
    override fun querySubscriptionProducts(
        skus: List<String>,
        callback: (Result<SubscriptionProductQueryResult>) -> Unit
    ) {
        // Mirrors queryConsumableProducts but uses its own callback and timeout fields and
        // productType 2. A consumable query and a subscription query can therefore wait at the
        // same time without cancelling each other.
        Log.d(TAG, "[querySubscriptionProducts] Querying subscription products: skus=$skus")

        try {
            // 取消任何之前的超时任务
            subscriptionTimeoutRunnable?.let {
                // Removing the earlier subscription timeout first keeps it from answering the
                // callback stored below.
                timeoutHandler.removeCallbacks(it)
                Log.d(TAG, "[querySubscriptionProducts] 已取消之前的超时任务")
            }
            // As in the consumable query, a query still waiting is answered before this one
            // takes its place.
            pendingSubscriptionQueryCallback?.invoke(
                Result.success(
                    SubscriptionProductQueryResult(
                        success = false,
                        products = emptyList(),
                        message = "Query cancelled: replaced by a newer query"
                    )
                )
            )
            pendingSubscriptionQueryCallback = null
            
            // 检查SDK是否已初始化
            val sdkInstance = IZTLibBase.getInstance()
            // The earlier waiting caller was already answered above, so after this return no
            // subscription query is waiting.
            if (sdkInstance == null) {
                Log.e(TAG, "[querySubscriptionProducts] SDK not initialized")
                callback(
                    Result.success(
                        SubscriptionProductQueryResult(
                            success = false,
                            products = emptyList(),
                            message = "SDK not initialized"
                        )
                    )
                )
                return
            }

            // 构建查询参数
            val skusJson = JSONArray(skus)
            val skusJsonString = skusJson.toString()
            Log.d(TAG, "[querySubscriptionProducts] SKUs JSON: $skusJsonString")
            
            val paramsMap = HashMap<String, String>()
            paramsMap["type"] = "fromBase"
            paramsMap["skus"] = skusJsonString
            // productType "2" marks the subscription request. Its result is recognised by the subs
            // array under msg when it comes back.
            paramsMap["productType"] = "2"  // 订阅型商品
            
            Log.d(TAG, "[querySubscriptionProducts] 调用参数: $paramsMap")
            
            // The same ordering applies as in the consumable query: the callback is stored before
            // callFunction.
            Log.i(TAG, "[querySubscriptionProducts] 开始查询订阅型商品: SKU数量=${skus.size}")

            // 保存回调，等待 SDK 回调时调用
            pendingSubscriptionQueryCallback = callback

            // 调用 SDK 的 callFunction 方法
            // skus: SKU列表 (JSON字符串)
            // productType: "2" 表示订阅型商品
            sdkInstance.callFunction("querySkuDetailsAsync", paramsMap)

            // A synchronous SDK answer during callFunction has already cleared the slot, so the
            // timeout posted below finds nothing and only resets its field.
            Log.d(TAG, "[querySubscriptionProducts] SDK callFunction 调用成功，等待SDK回调...")
            
            // 设置超时保护（30秒）
            subscriptionTimeoutRunnable = Runnable {
                // Answers only if the query is still waiting, so a result that arrived first is
                // never followed by a timeout message.
                if (pendingSubscriptionQueryCallback != null) {
                    Log.e(TAG, "[querySubscriptionProducts] !!!查询超时!!! 30秒内未收到SDK回调")
                    Log.e(TAG, "[querySubscriptionProducts] 超时查询参数: skus=$skusJsonString")
                    pendingSubscriptionQueryCallback?.invoke(
                        Result.success(
                            SubscriptionProductQueryResult(
                                success = false,
                                products = emptyList(),
                                message = "Query timeout: No SDK callback received within 30 seconds"
                            )
                        )
                    )
                    pendingSubscriptionQueryCallback = null
                }
                // Clearing its own field lets the handler and the next subscription query treat
                // the timeout as no longer armed.
                subscriptionTimeoutRunnable = null
            }
            // Posted on the same main-looper handler as the consumable timeout but kept in a
            // separate field, so removing one never cancels the other.
            timeoutHandler.postDelayed(subscriptionTimeoutRunnable!!, 30000) // 30秒
            Log.d(TAG, "[querySubscriptionProducts] 已设置30秒超时保护")

        } catch (e: Exception) {
            // Failures before or during callFunction answer the caller directly with "Query
            // failed" and the exception message.
            Log.e(TAG, "[querySubscriptionProducts] Query failed", e)
            callback(
                Result.success(
                    SubscriptionProductQueryResult(
                        success = false,
                        products = emptyList(),
                        message = "Query failed: ${e.message}"
                    )
                )
            )
        }
    }

    /**
     * 数据统计事件上报
     *
     * 1. 上报游戏数据统计事件到巨人SDK
     * 2. 用于游戏数据分析和统计
     *
     * @param request 数据统计事件请求
     */
    override fun onGAEvent(request: GAEventRequest) {
        // Forwards an analytics event to the SDK without waiting for any result. Every failure,
        // including a missing SDK instance, is only logged, and the caller is never told.
        Log.i(TAG, "[onGAEvent] ========== 开始上报数据统计事件 ==========")
        Log.d(TAG, "[onGAEvent] gameId: ${request.gameId}")
        Log.d(TAG, "[onGAEvent] eventType: ${request.eventType}")
        Log.d(TAG, "[onGAEvent] eventData: ${request.eventData}")
        Log.d(TAG, "[onGAEvent] policyType: ${request.policyType}")
        Log.d(TAG, "[onGAEvent] isCollectBaseData: ${request.isCollectBaseData}")

        try {
            // 检查SDK是否已初始化
            val sdkInstance = IZTLibBase.getInstance()
            if (sdkInstance == null) {
                Log.e(TAG, "[onGAEvent] SDK未初始化，无法上报数据统计事件")
                // With no SDK instance the event is dropped, not queued, so an event sent before a
                // successful initialization is lost.
                return
            }

            // 调用 SDK 的 onGAEvent 方法
            // 参数: gameId, eventType, eventData, policyType, isCollectBaseData
            // 无回调返回值
            sdkInstance.onGAEvent(
                request.gameId,
                request.eventType,
                request.eventData,
                request.policyType.toInt(),
                request.isCollectBaseData
            )

            // This log line only means the SDK call returned without throwing; the SDK reports no
            // delivery result here.
            Log.i(TAG, "[onGAEvent] ✅ 数据统计事件上报成功: eventType=${request.eventType}")

        } catch (e: Exception) {
            // Exceptions from the conversion or the SDK call stop here, so onGAEvent never throws
            // to its caller.
            Log.e(TAG, "[onGAEvent] 数据统计事件上报失败", e)
        }
    }
}
