// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustEvent: keeps the token, revenue, product id
// and callback parameters it is handed.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    public final String eventToken;
    public Double revenue;
    public String currency;
    public String productId;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Null or empty keys and values are kept here; Adjust's class logs and drops them.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }
}
