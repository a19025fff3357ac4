// Stand-in for the game SDK (billing and sign-in, not served by any registry): a payment order.
package com.ztgame.mobileappsdk.common;

public class ZTPayInfo {
    public int amount;
    public String productName;
    public String moneyName;
    public String productId;
    public String extra;
    public String zoneId;
    public String openid;
    public String orderType;
    public String tradeInfo;
}
