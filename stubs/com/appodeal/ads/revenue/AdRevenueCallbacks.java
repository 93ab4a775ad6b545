// Stand-in for the Appodeal SDK's com.appodeal.ads.revenue.AdRevenueCallbacks (not served): the
// listener Appodeal hands each paid impression's revenue to.
package com.appodeal.ads.revenue;

public interface AdRevenueCallbacks {
    void onAdRevenueReceive(RevenueInfo revenueInfo);
}
