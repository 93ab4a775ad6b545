// Stand-in for AppsFlyer's ad-revenue SDK enum com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork
// (the constants, in the casing AppsFlyerAdRevenueModule uses).
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    ironsource, applovinmax, googleadmob, fyber, appodeal, Admost, Topon, Tradplus, Yandex, chartboost, Unity,
    customMediation, directMonetizationNetwork
}
