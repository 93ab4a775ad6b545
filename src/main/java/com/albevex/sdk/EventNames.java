/*
 * Holds the fixed event-name strings, grouped by area: ads, app open, boot timing, levels, in-app
 * purchases, prompts, location, account and user info, wallets, crypto payments, install referrer,
 * deep links, push token, ad revenue and data-sharing requests. Every value begins with the same
 * gjsdk_ prefix, so no name lacking that prefix can equal one of these. Changing a string here
 * changes the name recorded by any code that uses the constant.
 */
package com.albevex.sdk;

public final class EventNames {
    /**
     * Each of the four ad names is gjsdk_ad_ followed by the action.
     */
    public static final String AD_IMPRESSION = "gjsdk_ad_impression";
    public static final String AD_CLICK = "gjsdk_ad_click";
    public static final String AD_LOAD = "gjsdk_ad_load";
    public static final String AD_CLOSE = "gjsdk_ad_close";

    public static final String OPEN = "gjsdk_open";
    public static final String FIRST_OPEN = "gjsdk_first_open";

    /**
     * Boot start and end are separate names, and EventPayloads.bootTimeJson builds a payload with
     * a single boot_time field.
     */
    public static final String BOOT_START = "gjsdk_boot_start";
    public static final String BOOT_END = "gjsdk_boot_end";

    public static final String LEVEL_ATTEMPT = "gjsdk_level_attempt";
    public static final String LEVEL_COMPLETE = "gjsdk_level_complete";
    public static final String LEVEL_FAIL = "gjsdk_level_fail";

    public static final String IAP_INITIALIZATION = "gjsdk_iap_initialization";
    public static final String IAP_RESTORE_PURCHASE = "gjsdk_iap_restore_purchase";
    public static final String IAP_SUCCESS_PAYMENT = "gjsdk_iap_success_payment";
    public static final String IAP_FAIL_PAYMENT = "gjsdk_iap_fail_payment";
    public static final String IAP_RECEIPT = "gjsdk_iap_receipt";

    public static final String UPDATE_CLICK = "gjsdk_update_click";
    public static final String STORE_RATING_CLICK = "gjsdk_store_rating_click";

    public static final String LOCATION = "gjsdk_location";

    public static final String ACCOUNT_LINK = "gjsdk_account_link";
    public static final String ACCOUNT_UNLINK = "gjsdk_account_unlink";
    public static final String USER_INFO_ADD = "gjsdk_user_info_add";
    public static final String USER_INFO_REMOVE = "gjsdk_user_info_remove";
    public static final String USER_INFO_SET = "gjsdk_user_info_set";

    public static final String AD_SERVICES_TOPIC = "gjsdk_ad_services_topic";

    public static final String ACCOUNT_LINK_WALLET = "gjsdk_account_link_wallet";
    public static final String ACCOUNT_UNLINK_WALLET = "gjsdk_account_unlink_wallet";

    public static final String CRYPTO_PAYMENT = "gjsdk_crypto_payment";

    public static final String INSTALL_REFERRER = "gjsdk_install_referrer";

    public static final String DEEP_LINK = "gjsdk_deep_link";

    public static final String PUSH_TOKEN = "gjsdk_push_token";

    public static final String AD_REVENUE = "gjsdk_ad_revenue";

    // GDPR
    public static final String GDPR_FORGET_ME = "gjsdk_gdpr_forget_me";
    /**
     * EventPayloads has a matching thirdPartySharingJson builder that writes partner values and
     * flags.
     */
    public static final String THIRD_PARTY_SHARING = "gjsdk_third_party_sharing";
}
