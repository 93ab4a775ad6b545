/*
 * Logs each event family through one shared AlbevexSDKManager, then checks at the StubBackend that
 * an event of the expected name carries the expected fields. setUp builds the backend and manager
 * once, into static fields, with an app version, a store type and local platform IDs that reappear
 * in the asserts. The backend's config answer adds server-side IDs that must take precedence over
 * the local ones. Each test logs, calls flush, and polls the event list with await, matching on a
 * subset of a value's fields so that other events of the same name do not get in the way.
 * tearDownClass shuts both down after the last test.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import backend.StubBackend;

/**
 * The event families an app logs (game, ads, purchases, accounts, user info, wallets), each
 * checked at the stand-in backend. One manager serves the class: once its open event is out, a
 * flush uploads at once.
 */
@RunWith(RobolectricTestRunner.class)
public class EventFamiliesTest {
    /**
     * Shared by the backend, its config answer and the configuration.
     */
    private static final String APP_ID = "families-app";
    private static final String APP_SECRET = "families-secret";
    private static final long TIMEOUT_MS = 20000;

    /**
     * Static, because JUnit creates a new instance for each test while one backend and manager
     * must serve them all.
     */
    private static StubBackend backend;
    private static AlbevexSDKManager manager;

    @Before
    public void setUp() throws Exception {
        // Later tests find the manager already built and skip setup.
        if (manager != null) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Sets the app's versionName to 2.0.0, which logUpdateApp reports as current_version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "2.0.0";
        // The server config names facebookAppId fb-server, which overrides fb-local below, and
        // appleSignInClientId, which becomes the apple link's scope_id.
        backend = new StubBackend(APP_ID, APP_SECRET, "{\"appId\":\"" + APP_ID + "\",\"appSecret\":\"" + APP_SECRET
                + "\",\"thirdPartySettings\":{\"facebookAppId\":\"fb-server\",\"appleSignInClientId\":\"apple-client\"}}", null);
        backend.start(0);
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        config.setFlushInterval(1, TimeUnit.SECONDS);
        // Reported as store_type amazon_store on rating and purchase events.
        config.storeType = StoreType.AMAZON_STORE;
        // These local IDs feed scope_id in the account-link table. fb-local is overridden, TEAM1
        // goes with the game center team link, gpgs-project with the game-level play games link,
        // and qq-app with the qq link.
        config.facebookAppId = "fb-local";
        config.appleDeveloperTeamId = "TEAM1";
        config.googlePlayGameServicesProjectId = "gpgs-project";
        config.qqAppId = "qq-app";
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
        // An empty expected object matches any event of that name, so this only waits for the open
        // event before the first test logs anything.
        assertNotNull(await("gjsdk_first_open", "{}"));
    }

    @AfterClass
    public static void tearDownClass() {
        manager.shutdown();
        backend.stop();
    }

    /** The first event of that name whose value holds every entry of expectedJson, idling the main looper while waiting. */
    private static JSONObject await(String name, String expectedJson) throws Exception {
        // Parses expectedJson on each call; malformed text throws JSONException straight to the
        // test.
        JSONObject expected = new JSONObject(expectedJson);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // Rescans the whole event list every 20 ms, so any earlier event whose fields fit also
        // counts as a match.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject event : backend.events()) {
                if (name.equals(event.optString("eventName")) && holds(event.optJSONObject("value"), expected)) {
                    // Returns the value object, or the event itself when it has none. An event
                    // without a value passes holds only for an empty expected object.
                    return event.optJSONObject("value") == null ? event : event.getJSONObject("value");
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Compares each pair by its String.valueOf form. An expected 3 matches a stored integer 3, and
     * 48.85 matches the double 48.85. A key missing from value reads as "null" and fails unless
     * null was expected.
     */
    private static boolean holds(JSONObject value, JSONObject expected) {
        Iterator<String> keys = expected.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A null value fails as soon as one expected key exists; with no keys the loop never
            // runs and the method returns true.
            if (value == null || !String.valueOf(expected.opt(key)).equals(String.valueOf(value.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name and expected JSON form the failure message.
     */
    private static void assertArrives(String name, String expectedJson) throws Exception {
        assertNotNull(name + " " + expectedJson, await(name, expectedJson));
    }

    @Test
    public void gameAndAppEvents() throws Exception {
        // Everything is logged first and sent by one flush; each event is then found by name and
        // fields, in whatever order it arrived.
        manager.logBootStart();
        manager.logBootEnd();
        manager.logLevelStart(3, "forest");
        manager.logLevelEnd(3, "forest", true);
        manager.logLevelEnd(4, "cave", false);
        manager.logUpdateApp("2.1.0");
        manager.logRateApp();
        manager.logLocation(48.85, -2.5);
        manager.flush();

        assertArrives("gjsdk_boot_start", "{}");
        // Measured from logBootStart, not from the epoch.
        long bootTime = await("gjsdk_boot_end", "{}").getLong("boot_time");
        // Bounded by TIMEOUT_MS, so a time counted from the epoch would fail.
        assertTrue(String.valueOf(bootTime), bootTime >= 0 && bootTime < TIMEOUT_MS);
        assertArrives("gjsdk_level_attempt", "{\"level\":3,\"label\":\"forest\"}");
        assertArrives("gjsdk_level_complete", "{\"level\":3,\"label\":\"forest\"}");
        assertArrives("gjsdk_level_fail", "{\"level\":4,\"label\":\"cave\"}");
        // current_version comes from the versionName set in setUp, and new_version from the
        // argument.
        assertArrives("gjsdk_update_click", "{\"current_version\":\"2.0.0\",\"new_version\":\"2.1.0\"}");
        // logRateApp takes no argument; store_type comes from the configured store.
        assertArrives("gjsdk_store_rating_click", "{\"store_type\":\"amazon_store\"}");
        // Coordinates are matched as the strings 48.85 and -2.5.
        assertArrives("gjsdk_location", "{\"latitude\":48.85,\"longitude\":-2.5}");
    }

    @Test
    public void adEventsWithPlacementsAndRevenue() throws Exception {
        // No placement is given; the defaults are asserted below.
        manager.logAdLoad("admob", AdPlacementType.BANNER);
        manager.logAdImpression("admob", AdPlacementType.INTERSTITIAL, AdPlacement.TOP);
        manager.logAdClick("unity", AdPlacementType.OTHERS, AdPlacement.LEFT);
        manager.logAdClose("unity", AdPlacementType.REWARDED_VIDEO);
        // Matched later through the string form 0.004 of the stored double.
        manager.logAdRevenue("ironsource", 0.004, "EUR");
        manager.logAdRevenue("applovin", 0.012, "USD", "admob-network", new JSONObject("{\"placement\":\"home\"}"));
        manager.flush();

        // Without a placement, banners default to the bottom and the rest to full screen.
        assertArrives("gjsdk_ad_load", "{\"ad_unit\":\"admob\",\"placement_type\":\"banner\",\"placement\":\"bottom\"}");
        assertArrives("gjsdk_ad_impression", "{\"ad_unit\":\"admob\",\"placement_type\":\"interstitial\",\"placement\":\"top\"}");
        assertArrives("gjsdk_ad_click", "{\"ad_unit\":\"unity\",\"placement_type\":\"others\",\"placement\":\"left\"}");
        assertArrives("gjsdk_ad_close", "{\"ad_unit\":\"unity\",\"placement_type\":\"rewarded_video\",\"placement\":\"fullscreen\"}");
        // The three-argument form leaves the network key out entirely.
        assertFalse(await("gjsdk_ad_revenue", "{\"source\":\"ironsource\",\"revenue\":0.004,\"currency\":\"EUR\"}").has("network"));
        JSONObject revenue = await("gjsdk_ad_revenue", "{\"source\":\"applovin\",\"revenue\":0.012,\"currency\":\"USD\",\"network\":\"admob-network\"}");
        // The JSONObject passed in is sent as network_data with its entries intact.
        assertEquals("home", revenue.getJSONObject("network_data").getString("placement"));
    }

    @Test
    public void purchaseEventsAndStoreReceipts() throws Exception {
        // false is sent as status failed.
        manager.logIAPInitialization(false);
        manager.logIAPRestorePurchase();
        // The last argument picks the event: true gives gjsdk_iap_success_payment, and false gives
        // gjsdk_iap_fail_payment.
        manager.logIAPResult("gems_100", 1.99, 2, "USD", true);
        manager.logIAPResult("gems_500", 4.99, 1, "USD", false);
        manager.logIAPReceipt_Apple("apple-receipt");
        manager.logIAPReceipt_Google("google-data", "google-signature");
        manager.logIAPReceipt_Amazon("amazon-user", "amazon-receipt");
        manager.logIAPReceipt_Roku("roku-tx");
        manager.logIAPReceipt_Windows("windows-receipt");
        manager.logIAPReceipt_Facebook("facebook-receipt");
        manager.logIAPReceipt_Unity("unity-receipt");
        manager.logIAPReceipt_AppStoreServer("appstore-tx");
        manager.logIAPReceipt_GooglePlayProduct("gems_100", "product-token");
        manager.logIAPReceipt_GooglePlaySubscription("vip", "subscription-token");
        manager.logIAPReceipt_GooglePlaySubscriptionv2("subscription-v2-token");
        manager.flush();

        // Purchase events carry store_type from the configuration.
        assertArrives("gjsdk_iap_initialization", "{\"status\":\"failed\",\"store_type\":\"amazon_store\"}");
        assertArrives("gjsdk_iap_restore_purchase", "{\"store_type\":\"amazon_store\"}");
        assertArrives("gjsdk_iap_success_payment", "{\"pack\":\"gems_100\",\"price\":1.99,\"amount\":2,\"currency\":\"USD\",\"store_type\":\"amazon_store\"}");
        // Only pack, price and amount must match for the failed payment.
        assertArrives("gjsdk_iap_fail_payment", "{\"pack\":\"gems_500\",\"price\":4.99,\"amount\":1}");
        // The three Google Play token receipts add the app's own package name; the others lack it.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // One expected receipt per logIAPReceipt call. Every type differs, so each assert matches
        // a different event.
        String[] receipts = {
                "{\"type\":\"apple\",\"receipt\":\"apple-receipt\"}",
                "{\"type\":\"google\",\"data\":\"google-data\",\"signature\":\"google-signature\"}",
                "{\"type\":\"amazon\",\"userId\":\"amazon-user\",\"receiptId\":\"amazon-receipt\"}",
                "{\"type\":\"roku\",\"transactionId\":\"roku-tx\"}",
                "{\"type\":\"windows\",\"receipt\":\"windows-receipt\"}",
                "{\"type\":\"facebook\",\"receipt\":\"facebook-receipt\"}",
                "{\"type\":\"unity\",\"receipt\":\"unity-receipt\"}",
                "{\"type\":\"appStoreServer\",\"transactionId\":\"appstore-tx\"}",
                "{\"type\":\"googlePlayProduct\",\"packageName\":\"" + packageName + "\",\"productId\":\"gems_100\",\"token\":\"product-token\"}",
                "{\"type\":\"googlePlaySubscription\",\"packageName\":\"" + packageName + "\",\"subscriptionId\":\"vip\",\"token\":\"subscription-token\"}",
                "{\"type\":\"googlePlaySubscriptionv2\",\"packageName\":\"" + packageName + "\",\"token\":\"subscription-v2-token\"}",
        };
        for (String receipt : receipts) {
            // All receipts share the name gjsdk_iap_receipt and are told apart by type and fields.
            assertArrives("gjsdk_iap_receipt", receipt);
        }
    }

    @Test
    public void accountLinksPerPlatformAndGeneric() throws Exception {
        manager.logFacebookLink("u-facebook");
        manager.logInstagramLink("u-instagram");
        manager.logAppleLink("u-apple");
        manager.logAppleGameCenterLink("u-gamecenter");
        manager.logAppleGameCenterTeamLink("u-gamecenter-team");
        manager.logGoogleLink("u-google");
        manager.logGooglePlayGameServicesLink("u-gpgs");
        manager.logGooglePlayGameServicesDeveloperLink("u-gpgs-dev");
        manager.logLinkedInLink("u-linkedin");
        manager.logMeetupLink("u-meetup");
        manager.logGitHubLink("u-github");
        manager.logDiscordLink("u-discord");
        manager.logTwitterLink("u-twitter");
        manager.logSpotifyLink("u-spotify");
        manager.logMicrosoftLink("u-microsoft");
        manager.logLINELink("u-line");
        manager.logVKLink("u-vk");
        manager.logQQLink("u-qq");
        manager.logQQUnionLink("u-qq-union");
        manager.logWeChatLink("u-wechat");
        manager.logWeChatUnionLink("u-wechat-union");
        manager.logTikTokLink("u-tiktok");
        manager.logTikTokUnionLink("u-tiktok-union");
        manager.logWeiboLink("u-weibo");
        // The generic form takes id, type, scope_id and scope_type, as the table's last row shows.
        manager.logAccountLink("u-custom", "custom", "custom-app", "custom-scope");
        manager.logFacebookUnlink();
        manager.logInstagramUnlink();
        manager.logAppleUnlink();
        manager.logAppleGameCenterUnlink();
        manager.logGoogleUnlink();
        manager.logGooglePlayGameServicesUnlink();
        manager.logLinkedInUnlink();
        manager.logMeetupUnlink();
        manager.logGitHubUnlink();
        manager.logDiscordUnlink();
        manager.logTwitterUnlink();
        manager.logSpotifyUnlink();
        manager.logMicrosoftUnlink();
        manager.logLINEUnlink();
        manager.logVKUnlink();
        manager.logQQUnlink();
        manager.logWeChatUnlink();
        manager.logTikTokUnlink();
        manager.logWeiboUnlink();
        // The generic unlink takes only the type.
        manager.logAccountUnlink("custom");
        manager.flush();

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // id, type, scope_id ("" when absent), scope_type ("" when absent). Server ids override
        // local ones; platforms without a configured id report "N/A".
        String[][] links = {
                {"u-facebook", "facebook", "fb-server", ""},
                {"u-instagram", "instagram", "N/A", ""},
                {"u-apple", "apple", "apple-client", ""},
                {"u-gamecenter", "game_center", packageName, "game"},
                {"u-gamecenter-team", "game_center", "TEAM1", "developer"},
                {"u-google", "google", "", ""},
                {"u-gpgs", "play_game_services", "gpgs-project", "game"},
                {"u-gpgs-dev", "play_game_services", "N/A", "developer"},
                {"u-linkedin", "linkedin", "N/A", ""},
                {"u-meetup", "meetup", "", ""},
                {"u-github", "github", "", ""},
                {"u-discord", "discord", "", ""},
                {"u-twitter", "twitter", "", ""},
                {"u-spotify", "spotify", "", ""},
                {"u-microsoft", "microsoft", "", ""},
                {"u-line", "line", "", ""},
                {"u-vk", "vk", "", ""},
                {"u-qq", "qq", "qq-app", ""},
                {"u-qq-union", "qq", "", ""},
                {"u-wechat", "wechat", "N/A", ""},
                {"u-wechat-union", "wechat", "", ""},
                {"u-tiktok", "tiktok", "N/A", ""},
                {"u-tiktok-union", "tiktok", "", ""},
                {"u-weibo", "weibo", "", ""},
                {"u-custom", "custom", "custom-app", "custom-scope"},
        };
        // Each id is unique, so matching on id alone finds one link event per row.
        for (String[] link : links) {
            JSONObject value = await("gjsdk_account_link", "{\"id\":\"" + link[0] + "\"}");
            assertNotNull(link[0], value);
            assertEquals(link[0], link[1], value.getString("type"));
            // optString returns "" for a missing key, which is why absent scopes are expected as
            // "".
            assertEquals(link[0], link[2], value.optString("scope_id"));
            assertEquals(link[0], link[3], value.optString("scope_type"));
        }

        HashSet<String> unlinked = new HashSet<String>();
        // Waits for the custom unlink, which was logged last, before scanning every unlink event
        // received so far.
        assertNotNull(await("gjsdk_account_unlink", "{\"type\":\"custom\"}"));
        for (JSONObject event : backend.events()) {
            if ("gjsdk_account_unlink".equals(event.getString("eventName"))) {
                // Unlink events carry only a type, never a user id.
                assertFalse(event.getJSONObject("value").has("id"));
                unlinked.add(event.getJSONObject("value").getString("type"));
            }
        }
        // Twenty types for the twenty unlink calls; the game center unlink reports game_center and
        // the play games unlink reports play_game_services.
        assertEquals(new HashSet<String>(Arrays.asList("facebook", "instagram", "apple", "game_center", "google",
                "play_game_services", "linkedin", "meetup", "github", "discord", "twitter", "spotify", "microsoft",
                "line", "vk", "qq", "wechat", "tiktok", "weibo", "custom")), unlinked);
    }

    @Test
    public void userInfo() throws Exception {
        // The country code is matched as a number and the phone number as a string.
        manager.addUserPhoneNumber(44, "7700900123");
        manager.removeUserPhoneNumber(33, "612345678");
        manager.addUserEmail("ada@example.com");
        manager.removeUserEmail("old@example.com");
        manager.setUserName("Ada", "Lovelace");
        manager.setUserCity("London");
        manager.setUserState("Greater London");
        manager.setUserCountry("GB");
        manager.setUserZipCode("NW1");
        manager.setUserDateOfBirth(10, 12, 1815);
        // Day and month only, so the event has no year key.
        manager.setUserDateOfBirth(9, 11);
        // Year only, so the event has no day key.
        manager.setUserYearOfBirth(1816);
        // UserGender.FEMALE is sent as female.
        manager.setUserGender(UserGender.FEMALE);
        manager.flush();

        assertArrives("gjsdk_user_info_add", "{\"type\":\"phone\",\"country_code\":44,\"number\":\"7700900123\"}");
        assertArrives("gjsdk_user_info_remove", "{\"type\":\"phone\",\"country_code\":33,\"number\":\"612345678\"}");
        assertArrives("gjsdk_user_info_add", "{\"type\":\"email\",\"email\":\"ada@example.com\"}");
        assertArrives("gjsdk_user_info_remove", "{\"type\":\"email\",\"email\":\"old@example.com\"}");
        assertArrives("gjsdk_user_info_set", "{\"type\":\"name\",\"first_name\":\"Ada\",\"last_name\":\"Lovelace\"}");
        assertArrives("gjsdk_user_info_set", "{\"type\":\"city\",\"city\":\"London\"}");
        assertArrives("gjsdk_user_info_set", "{\"type\":\"state\",\"state\":\"Greater London\"}");
        assertArrives("gjsdk_user_info_set", "{\"type\":\"country\",\"country\":\"GB\"}");
        assertArrives("gjsdk_user_info_set", "{\"type\":\"zip\",\"zip\":\"NW1\"}");
        assertArrives("gjsdk_user_info_set", "{\"type\":\"dob\",\"day\":10,\"month\":12,\"year\":1815}");
        // Finds the two-field birth date and confirms no year was added.
        assertFalse(await("gjsdk_user_info_set", "{\"type\":\"dob\",\"day\":9,\"month\":11}").has("year"));
        assertFalse(await("gjsdk_user_info_set", "{\"type\":\"dob\",\"year\":1816}").has("day"));
        assertArrives("gjsdk_user_info_set", "{\"type\":\"gender\",\"gender\":\"female\"}");
    }

    @Test
    public void walletLinksAndCryptoPayments() throws Exception {
        // The one-argument form takes the default chain.
        manager.logWalletLink("wallet-1");
        manager.logWalletLink("wallet-2", "solana");
        manager.logWalletUnlink("wallet-1");
        // The three-argument form defaults both currency and chain.
        manager.logCryptoPayment("sword", 0.05, 1);
        // All five fields are given, so nothing defaults.
        manager.logCryptoPayment("shield", 12.5, 3, "USDC", "polygon");
        manager.flush();

        // The chain defaults to ethereum, and a payment's currency to ETH.
        assertArrives("gjsdk_account_link_wallet", "{\"wallet\":\"wallet-1\",\"type\":\"ethereum\"}");
        assertArrives("gjsdk_account_link_wallet", "{\"wallet\":\"wallet-2\",\"type\":\"solana\"}");
        assertArrives("gjsdk_account_unlink_wallet", "{\"wallet\":\"wallet-1\",\"type\":\"ethereum\"}");
        // These values are the defaults filled in for the three-argument call.
        assertArrives("gjsdk_crypto_payment", "{\"pack\":\"sword\",\"price\":0.05,\"amount\":1,\"currency\":\"ETH\",\"chain\":\"ethereum\"}");
        assertArrives("gjsdk_crypto_payment", "{\"pack\":\"shield\",\"price\":12.5,\"amount\":3,\"currency\":\"USDC\",\"chain\":\"polygon\"}");
    }
}
