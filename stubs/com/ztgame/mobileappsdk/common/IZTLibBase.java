// Stand-in for the game SDK (billing and sign-in, not served by any registry). It talks to no
// billing or account service: every answer comes through the listener given to initZTGame, on
// the main thread, as the SDK answers. A payment answers unpaid unless a test's own call of
// nextPaymentForTest says otherwise; product details come from a catalogue that is empty until
// a test or a run fills it; analytics events are recorded so that they can be read back.
package com.ztgame.mobileappsdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IZTLibBase {
    public static final int WHAT_PAY = 3;
    public static final int WHAT_INIT = 8;
    public static final int WHAT_CALL_FUNCTION = 81;
    /** The error code of a payment that was not made. */
    public static final int PAY_NOT_PAID = 1;

    private static IZTLibBase instance;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IZTListener listener;
    private int nextPayCode = PAY_NOT_PAID;
    private String nextPayOrderId;
    /** Product type ("0" consumable, "2" subscription), then product id, then its details. */
    private final Map<String, Map<String, Object>> catalogue = new HashMap<>();
    private final List<JSONObject> gaEvents = new ArrayList<>();

    private IZTLibBase(Activity activity) {
        this.activity = activity;
    }

    public static void newInstance(Activity activity) {
        instance = new IZTLibBase(activity);
    }

    public static IZTLibBase getInstance() {
        return instance;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void initZTGame(String gameId, String appName, boolean isLandscape, IZTListener listener) {
        this.listener = listener;
        JSONObject result = new JSONObject();
        put(result, "gameId", gameId);
        answer(WHAT_INIT, 0, result);
    }

    public void setLocalLanguage(String language) {
        Log.d("ZTSDK", "language " + language);
    }

    /** Turns on the SDK's log switch, which GLog reads under the package name. */
    public void enableDebugMode() {
        ZTSharedPrefs.putBoolean(activity, activity.getPackageName(), true);
    }

    public void payZTGame(ZTPayInfo payInfo) {
        int code = nextPayCode;
        String orderId = nextPayOrderId;
        nextPayCode = PAY_NOT_PAID;
        nextPayOrderId = null;
        JSONObject result = new JSONObject();
        put(result, "product_id", payInfo.productId);
        if (code == PAY_NOT_PAID) {
            put(result, "errmsg", "Not paid: no billing service stands behind this SDK stand-in");
        } else {
            put(result, "order_id", orderId);
        }
        answer(WHAT_PAY, code, result);
    }

    /**
     * For tests only: the next payment answers with this code, 0 (paid) or 20 (already owned),
     * and this order id, instead of unpaid.
     */
    public void nextPaymentForTest(int errorCode, String orderId) {
        if (errorCode != 0 && errorCode != 20) {
            throw new IllegalArgumentException("A payment test answers 0 or 20");
        }
        nextPayCode = errorCode;
        nextPayOrderId = orderId;
    }

    /** Puts a product's details (an object, as the store gives them) into the catalogue. */
    public void putSkuDetails(String productType, String productId, Object details) {
        catalogue.computeIfAbsent(productType, type -> new HashMap<>()).put(productId, details);
    }

    /**
     * querySkuDetailsAsync answers with the details of the asked products that the catalogue
     * holds, under msg.skus for consumables and msg.subs for subscriptions. Other functions are
     * not known here and get no answer.
     */
    public void callFunction(String function, HashMap<String, String> params) {
        if (!"querySkuDetailsAsync".equals(function)) {
            Log.w("ZTSDK", "callFunction not known: " + function);
            return;
        }
        String productType = params.get("productType");
        JSONArray found = new JSONArray();
        int errorCode = 0;
        try {
            JSONArray skus = new JSONArray(params.get("skus"));
            Map<String, Object> products = catalogue.get(productType);
            for (int i = 0; i < skus.length(); i++) {
                Object details = products == null ? null : products.get(skus.getString(i));
                if (details != null) {
                    found.put(details);
                }
            }
        } catch (JSONException | NullPointerException e) {
            errorCode = 1;
        }
        JSONObject msg = new JSONObject();
        put(msg, "2".equals(productType) ? "subs" : "skus", found);
        JSONObject result = new JSONObject();
        put(result, "type", "skuDetails");
        put(result, "msg", msg);
        answer(WHAT_CALL_FUNCTION, errorCode, result);
    }

    public void onGAEvent(String gameId, String eventType, String eventData, int policyType,
            boolean isCollectBaseData) {
        JSONObject event = new JSONObject();
        put(event, "gameId", gameId);
        put(event, "eventType", eventType);
        put(event, "eventData", eventData);
        put(event, "policyType", policyType);
        put(event, "isCollectBaseData", isCollectBaseData);
        gaEvents.add(event);
    }

    /** The analytics events received so far, oldest first. */
    public List<JSONObject> getGAEvents() {
        return new ArrayList<>(gaEvents);
    }

    private void answer(final int what, final int errorCode, final JSONObject result) {
        final IZTListener target = listener;
        if (target != null) {
            mainHandler.post(() -> target.onFinished(what, errorCode, result));
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
