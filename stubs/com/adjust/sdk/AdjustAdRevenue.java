// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustAdRevenue: keeps the source, revenue, network,
// unit, placement and callback parameters it is handed.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustAdRevenue {
    public final String source;
    public Double revenue;
    public String currency;
    public Integer adImpressionsCount;
    public String adRevenueNetwork;
    public String adRevenueUnit;
    public String adRevenuePlacement;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdImpressionsCount(Integer adImpressionsCount) {
        this.adImpressionsCount = adImpressionsCount;
    }

    public void setAdRevenueNetwork(String adRevenueNetwork) {
        this.adRevenueNetwork = adRevenueNetwork;
    }

    public void setAdRevenueUnit(String adRevenueUnit) {
        this.adRevenueUnit = adRevenueUnit;
    }

    public void setAdRevenuePlacement(String adRevenuePlacement) {
        this.adRevenuePlacement = adRevenuePlacement;
    }

    /**
     * Null or empty keys and values are kept here; Adjust's class logs and drops them.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }
}
