// Stand-in for AppsFlyer's ad-revenue SDK (com.appsflyer.adrevenue.AppsFlyerAdRevenue, not served).
// It sends nothing; it keeps the instance it is initialized with and every ad revenue logged.
package com.appsflyer.adrevenue;

import android.app.Application;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerAdRevenue {
    public static volatile AppsFlyerAdRevenue instance;
    /** One entry per logAdRevenue call: {monetizationNetwork, mediationNetwork, currency, revenue, networkData}. */
    public static final List<Object[]> loggedAdRevenues = new CopyOnWriteArrayList<>();

    public final Application application;

    AppsFlyerAdRevenue(Application application) {
        this.application = application;
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        instance = adRevenue;
    }

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork, Currency currency,
                                    Double revenue, Map<String, String> networkData) {
        loggedAdRevenues.add(new Object[]{monetizationNetwork, mediationNetwork, currency, revenue, networkData});
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application) {
            this.application = application;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application);
        }
    }
}
