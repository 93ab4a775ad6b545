/*
 * String identifiers for social and gaming login providers, kept as constants in a final class
 * with no other members. Each value is a lowercase name, and words are joined by underscores, as
 * in play_game_services and game_center.
 */
package com.albevex.sdk;

public final class SocialProviders {
    public static final String GOOGLE = "google";
    public static final String APPLE = "apple";
    public static final String PLAY_GAME_SERVICES = "play_game_services";
    public static final String GAME_CENTER = "game_center";
    public static final String FACEBOOK = "facebook";
    public static final String INSTAGRAM = "instagram";
    public static final String LINKEDIN = "linkedin";
    public static final String MEETUP = "meetup";
    public static final String GITHUB = "github";
    public static final String DISCORD = "discord";
    public static final String TWITTER = "twitter";
    public static final String SPOTIFY = "spotify";
    public static final String MICROSOFT = "microsoft";
    public static final String LINE = "line";
    public static final String VK = "vk";
    public static final String QQ = "qq";
    public static final String WECHAT = "wechat";
    public static final String TIKTOK = "tiktok";
    public static final String WEIBO = "weibo";
}
