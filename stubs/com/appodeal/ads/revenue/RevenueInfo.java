// Stand-in for the Appodeal SDK's com.appodeal.ads.revenue.RevenueInfo (not served): the revenue of
// one paid impression, as Appodeal hands it to AdRevenueCallbacks.
package com.appodeal.ads.revenue;

import java.util.Map;

public class RevenueInfo {
    private final String networkName;
    private final String demandSource;
    private final String adUnitName;
    private final String placement;
    private final String placementId;
    private final double revenue;
    private final String currency;
    private final String revenuePrecision;
    private final int adType;
    private final String adTypeString;
    private final Map<String, String> payload;

    public RevenueInfo(String networkName, String demandSource, String adUnitName, String placement, String placementId,
                       double revenue, String currency, String revenuePrecision, int adType, String adTypeString,
                       Map<String, String> payload) {
        this.networkName = networkName;
        this.demandSource = demandSource;
        this.adUnitName = adUnitName;
        this.placement = placement;
        this.placementId = placementId;
        this.revenue = revenue;
        this.currency = currency;
        this.revenuePrecision = revenuePrecision;
        this.adType = adType;
        this.adTypeString = adTypeString;
        this.payload = payload;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getPlacement() {
        return placement;
    }

    public String getPlacementId() {
        return placementId;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public int getAdType() {
        return adType;
    }

    public String getAdTypeString() {
        return adTypeString;
    }

    public Map<String, String> getPayload() {
        return payload;
    }
}
