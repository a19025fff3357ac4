/*
 * Drives the bridge as Dart would, under Robolectric. Each test starts MainActivity, sends a
 * message on a BridgeApi channel through TestSupport.pigeon or dartSend, and checks the reply
 * list. The payment SDK singleton is given answers by the tests and inspected afterwards, and the
 * routing test calls the bridge's own SDK listener directly. The calendar tests set permission
 * answers and rationale flags on the shadow activity and package manager, and install an in-memory
 * calendar provider, so the status mapping and the 30-day sync window can be traced case by case.
 */
package com.velvadex.pro

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.TestSupport.pigeon
import com.velvadex.pro.bridge.CalendarEvent
import com.velvadex.pro.bridge.CalendarPermissionStatus
import com.velvadex.pro.bridge.CalendarSyncResult
import com.velvadex.pro.bridge.ConsumableProduct
import com.velvadex.pro.bridge.ConsumableProductQueryResult
import com.velvadex.pro.bridge.GAEventRequest
import com.velvadex.pro.bridge.PaymentRequest
import com.velvadex.pro.bridge.PaymentResult
import com.velvadex.pro.bridge.SubscriptionProductQueryResult
import com.ztgame.mobileappsdk.common.IZTLibBase
import com.ztgame.mobileappsdk.common.IZTListener
import java.time.Duration
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeApiTest {
    private lateinit var activity: MainActivity
    /**
     * Read through getInstance on each use rather than kept in a field.
     */
    private val sdk get() = IZTLibBase.getInstance()

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { true }
    }

    /**
     * pigeon returns the reply list, and element 0 is the value on success. If an error list comes
     * back, element 0 is a String code and this cast throws.
     */
    private fun pay() = pigeon(activity, "BridgeApi.ztPay", PaymentRequest(0.99, "60 coins", "USD", "coin_60", zoneId = "2"))!![0] as PaymentResult

    private fun consumables(vararg skus: String) =
        pigeon(activity, "BridgeApi.queryConsumableProducts", skus.toList())!![0] as ConsumableProductQueryResult

    /**
     * Builds an SDK product entry with id, price, currency, micros and title, but no original
     * price or description.
     */
    private fun coin(id: String, micros: Long) = JSONObject().put("productId", id).put("price", "$0.99")
        .put("price_currency_code", "USD").put("price_amount_micros", micros).put("localizedTitle", id)

    @Test
    fun `payment answers unpaid, or what a test's own call sets, or SDK_NOT_INITIALIZED`() {
        // With no result set by the test, a payment is answered as not paid, with PAY_NOT_PAID as
        // its code.
        val unpaid = pay()
        assertFalse(unpaid.success)
        assertEquals(IZTLibBase.PAY_NOT_PAID.toString(), unpaid.errorCode)

        // A set result answers only the next payment. Code 0 gives "Payment succeeded" and code 20
        // gives "Item already owned"; both count as success, and the third pay is unpaid again.
        sdk.nextPaymentForTest(0, "order-42")
        assertEquals(PaymentResult(true, "order-42", "Payment succeeded"), pay())
        sdk.nextPaymentForTest(20, "order-7")
        assertEquals(PaymentResult(true, "order-7", "Item already owned"), pay())
        assertFalse(pay().success)

        // Clearing the SDK singleton through reflection makes the bridge answer
        // SDK_NOT_INITIALIZED.
        IZTLibBase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals("SDK_NOT_INITIALIZED", pay().errorCode)
    }

    @Test
    fun `product queries answer the catalogue's products and leave out unknown ones`() {
        sdk.putSkuDetails("0", "coin_60", coin("coin_60", 990000))
        sdk.putSkuDetails("0", "coin_300", coin("coin_300", 4990000))
        val phase = JSONObject().put("priceCurrencyCode", "USD").put("billingCycleCount", "1")
            .put("priceAmountMicros", "4990000").put("billingPeriod", 30).put("formattedPrice", "$4.99").put("recurrenceMode", 1)
        sdk.putSkuDetails("2", "vip_month", JSONObject().put("productId", "vip_month").put("basePlanId", "monthly")
            .put("pricingPhases", JSONArray().put(phase)).put("offerTags", JSONArray().put("intro")))

        val both = consumables("coin_60", "coin_300")
        assertTrue(both.success)
        // Both products come back, coin_60 first, with their micros carried as Long values.
        assertEquals(listOf("coin_60" to 990000L, "coin_300" to 4990000L), both.products.map { it.productId to it.priceAmountMicros })
        // The fields missing from the SDK entry, the original price and the description, are
        // expected empty.
        assertEquals(ConsumableProduct("coin_60", "$0.99", "", "USD", 990000L, "coin_60", ""), both.products[0])
        // An SKU the SDK does not know is left out instead of failing the query.
        assertEquals(listOf("coin_300"), consumables("coin_300", "coin_999").products.map { it.productId })

        val subs = pigeon(activity, "BridgeApi.querySubscriptionProducts", listOf("vip_month", "vip_year"))!![0] as SubscriptionProductQueryResult
        assertEquals(listOf("vip_month"), subs.products.map { it.productId })
        val vip = subs.products[0]
        // The phase keeps the amount as the String "4990000" and the period as the Long 30, as the
        // JSON held them.
        assertEquals(listOf("4990000" to 30L), vip.pricingPhases.map { it.priceAmountMicros to it.billingPeriod })
        assertEquals(listOf("intro"), vip.offerTags)
    }

    @Test
    fun `a query the SDK never answers gets the 30 s timeout, a malformed entry fails the query`() {
        sdk.putSkuDetails("0", "coin_60", coin("coin_60", 990000))
        sdk.putSkuDetails("0", "broken", "not an object")
        // One unparsable entry fails the whole query: success is false, no products come back (not
        // even coin_60), and the message starts with "Failed to parse".
        val failed = consumables("coin_60", "broken")
        assertFalse(failed.success)
        assertTrue(failed.products.isEmpty())
        assertTrue(failed.message!!.startsWith("Failed to parse"))

        sdk.initZTGame("g", "app", false) { _, _, _ -> }  // the SDK's answers now go elsewhere
        var replaced: List<*>? = null
        var answer: List<*>? = null
        // Two queries on the same channel. Each callback records its caller's reply list.
        TestSupport.dartSend(activity, "BridgeApi.queryConsumableProducts", listOf(listOf("coin_60"))) { replaced = it }
        TestSupport.dartSend(activity, "BridgeApi.queryConsumableProducts", listOf(listOf("coin_60"))) { answer = it }
        idleUntil { true }
        // A newer query takes the waiting one's place; the waiting caller is answered at once.
        assertTrue((replaced!![0] as ConsumableProductQueryResult).message!!.startsWith("Query cancelled"))
        // At 29 s the second query is still unanswered. One more second reaches 30 s and brings
        // the timeout reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(null, answer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val timedOut = answer!![0] as ConsumableProductQueryResult
        assertTrue(timedOut.message!!.startsWith("Query timeout"))
    }

    @Test
    fun `SDK answers are routed by what and type`() {
        // The bridge's listener is read before initZTGame replaces it, so the test can feed it SDK
        // answers the bridge would otherwise never see.
        val bridgeListener = IZTLibBase::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(sdk) as IZTListener
        sdk.initZTGame("g", "app", false) { _, _, _ -> }
        var answer: List<*>? = null
        TestSupport.dartSend(activity, "BridgeApi.queryConsumableProducts", listOf(listOf("coin_60"))) { answer = it }
        val skus = JSONObject().put("skus", JSONArray().put(coin("coin_60", 1)))
        // A payment answer, a paid list and an untyped answer without skuDetailsList leave the query waiting.
        bridgeListener.onFinished(3, 0, JSONObject().put("type", "skuDetails").put("msg", skus))
        bridgeListener.onFinished(81, 0, JSONObject().put("type", "paidList").put("msg", skus))
        bridgeListener.onFinished(81, 0, JSONObject().put("msg", skus))
        idleUntil { true }
        assertEquals(null, answer)
        // An untyped answer with skuDetailsList and skus is a consumable query's.
        bridgeListener.onFinished(81, 5, JSONObject().put("msg", skus.put("skuDetailsList", JSONArray())))
        idleUntil { answer != null }
        val result = answer!![0] as ConsumableProductQueryResult
        // Result code 5 still delivers the parsed products but marks the query unsuccessful.
        assertEquals(false to listOf("coin_60"), result.success to result.products.map { it.productId })
    }

    @Test
    fun `an analytics event reaches the SDK with its five fields`() {
        // A call with no return value replies [null]. The SDK then holds the event with all five
        // request fields under its own key names.
        assertEquals(listOf(null), pigeon(activity, "BridgeApi.onGAEvent", GAEventRequest("g1", "level_up", "{\"lv\":3}", 2L, true)))
        assertEquals("""[{"gameId":"g1","eventType":"level_up","eventData":"{\"lv\":3}","policyType":2,"isCollectBaseData":true}]""",
            sdk.getGAEvents().toString())
    }

    @Test
    fun `a dismissed calendar dialog may be shown again, a second denial is permanent`() {
        // Returns element 0 of the reply, which is the status on success.
        fun status(method: String) = pigeon(activity, "BridgeApi.$method")!![0]
        fun answer(result: Int, rationale: Boolean) {
            // Each answer goes to the last permission request the activity made, and that request
            // must ask for READ_CALENDAR alone.
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
            // Android shows a rationale after the user has denied once, not after a dismissal or a final denial.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, rationale)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        assertEquals(CalendarPermissionStatus.NOT_DETERMINED, status("checkCalendarPermission"))
        // Before any answer both calls report NOT_DETERMINED, and requestCalendarPermission
        // returns while its request is still open.
        assertEquals(CalendarPermissionStatus.NOT_DETERMINED, status("requestCalendarPermission"))
        answer(PackageManager.PERMISSION_DENIED, rationale = false)  // dismissed
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("Calendar permission result: DENIED") })
        // A dismissal is logged as DENIED but leaves the state NOT_DETERMINED, so the dialog may
        // be shown again.
        assertEquals(CalendarPermissionStatus.NOT_DETERMINED, status("checkCalendarPermission"))
        assertEquals(CalendarPermissionStatus.NOT_DETERMINED, status("requestCalendarPermission"))

        answer(PackageManager.PERMISSION_DENIED, rationale = true)
        // A denial with rationale reads DENIED, while a new request still reports NOT_DETERMINED.
        assertEquals(CalendarPermissionStatus.DENIED, status("checkCalendarPermission"))
        assertEquals(CalendarPermissionStatus.NOT_DETERMINED, status("requestCalendarPermission"))
        answer(PackageManager.PERMISSION_DENIED, rationale = false)
        // A denial without rationale after an earlier denial is permanent, so both calls report
        // PERMANENTLY_DENIED.
        assertEquals(CalendarPermissionStatus.PERMANENTLY_DENIED, status("checkCalendarPermission"))
        assertEquals(CalendarPermissionStatus.PERMANENTLY_DENIED, status("requestCalendarPermission"))
        val denied = pigeon(activity, "BridgeApi.syncCalendar")!!
        // The sync then fails, and element 1 of the error list [code, message, details] is the
        // message.
        assertTrue((denied[1] as String).startsWith("PERMISSION_DENIED"))
    }

    /** A calendar provider as a device holds one: the Events table, queried with SQL. */
    class CalendarProvider : ContentProvider() {
        /**
         * An in-memory database (null path) that lives as long as the provider, with columns named
         * after the CalendarContract.Events columns.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, dtstart INTEGER, " +
                "dtend INTEGER, eventLocation TEXT, allDay INTEGER, calendar_displayName TEXT)")
        }
        override fun onCreate() = true
        /**
         * Passes projection, selection, arguments and sort order straight to SQL, so the
         * activity's filter and order run as written.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query("events", projection, selection, args, null, null, sort)
        /**
         * Inserts the row but returns null instead of its Uri; the test does not read it.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null.also { db.insert("events", null, values) }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun `with the permission granted, syncCalendar replies the next 30 days in start order`() {
        // Registered under the calendar authority, so queries on
        // CalendarContract.Events.CONTENT_URI reach this provider.
        val provider = Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        fun inDays(days: Int) = Calendar.getInstance().apply { add(Calendar.DATE, days) }.timeInMillis
        // Events start 2, -2, 1 and 40 days from now. Only Vet (1) and Walk (2) fall within the
        // next 30 days; Old is in the past and Far is too late.
        listOf(Triple("Walk", 2, "Park"), Triple("Old", -2, null), Triple("Vet", 1, null), Triple("Far", 40, null)).forEach { (title, days, place) ->
            provider.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                // Each event lasts one hour: 3,600,000 ms.
                put("title", title); put("dtstart", inDays(days)); put("dtend", inDays(days) + 3_600_000)
                put("eventLocation", place); put("allDay", 0); put("calendar_displayName", "Home")
            })
        }
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)

        val result = pigeon(activity, "BridgeApi.syncCalendar")!![0] as CalendarSyncResult
        // Sorted by start time: Vet at one day comes before Walk at two, although Walk was
        // inserted first.
        assertEquals(listOf("Vet", "Walk"), result.events.map(CalendarEvent::title))
        assertEquals(2, result.syncedCount)
        // The location is carried through for Walk, the second event.
        assertEquals("Park", result.events[1].location)
    }
}
