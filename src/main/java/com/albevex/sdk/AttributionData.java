/*
 * Keeps, for each install source, the last referrer details recorded, so a caller can test new
 * details with matches and then record them with update. Each source has its own fields, filled
 * from the same ReferrerDetails fields; the sources differ only in which of those fields they
 * keep. matches and update switch on the same source names and must cover the same fields.
 * Otherwise a changed value would go unnoticed, or fresh details would be compared against stale
 * data. Every method is synchronized on the instance, so a check and a write from different
 * threads never interleave inside one call.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;

import java.io.Serializable;

import com.albevex.sdk.internal.SdkUtils;

/**
 * The last install referrer seen from each source, kept in a file across launches so each referrer
 * is logged once. Both Huawei sources share one click/install time pair, as the store reports
 * them together. Unset values stay null, so EventPayloads leaves their keys out.
 */
public class AttributionData implements Serializable {
    /**
     * A fixed version lets instances written to the file still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed types let null mean never recorded, which is distinct from a zero time or from false.
     */
    public String googleUrl;
    public Long googleClickTime;
    public Long googleInstallTime;
    public Long googleServerClickTime;
    public Long googleServerInstallTime;
    public String googleVersion;
    public Boolean googlePlayInstant;

    /**
     * Two URL fields share one time pair, so recording either Huawei source overwrites the click
     * and install times the other compares against.
     */
    public String huaweiAdsUrl;
    public String huaweiGalleryUrl;
    public Long huaweiClickTime;
    public Long huaweiInstallTime;

    public String samsungUrl;
    public Long samsungClickTime;
    public Long samsungInstallTime;

    public String xiaomiUrl;
    public Long xiaomiClickTime;
    public Long xiaomiInstallTime;
    public Long xiaomiServerClickTime;
    public Long xiaomiServerInstallTime;
    public String xiaomiVersion;

    public String vivoUrl;
    public Long vivoClickTime;
    public Long vivoInstallTime;
    public String vivoVersion;

    public String metaUrl;
    public Long metaClickTime;
    public Boolean metaIsClick;

    public AttributionData() {
    }

    /**
     * True when the state kept for this source already equals these details. An unknown source has
     * nothing to keep and always matches.
     */
    public synchronized boolean matches(@NonNull ReferrerDetails d, @NonNull String source) {
        // Each case compares exactly the fields update writes for that source, so matches returns
        // true right after update with the same details.
        switch (source) {
            case InstallSourceNames.SOURCE_GOOGLE:
                return SdkUtils.equalsString(googleUrl, d.installReferrer)
                        && SdkUtils.equalsLong(googleClickTime, d.clickTime)
                        && SdkUtils.equalsLong(googleInstallTime, d.installTime)
                        && SdkUtils.equalsLong(googleServerClickTime, d.serverClickTime)
                        && SdkUtils.equalsLong(googleServerInstallTime, d.serverInstallTime)
                        && SdkUtils.equalsString(googleVersion, d.installVersion)
                        && SdkUtils.equalsBoolean(googlePlayInstant, d.googlePlayInstant);
            case InstallSourceNames.SOURCE_HUAWEI_ADS:
            case InstallSourceNames.SOURCE_HUAWEI_APP_GALLERY:
                // Only the URL is chosen by source. After a gallery update changes the shared
                // times, the same Huawei ads details no longer match.
                String url = InstallSourceNames.SOURCE_HUAWEI_ADS.equals(source) ? huaweiAdsUrl : huaweiGalleryUrl;
                return SdkUtils.equalsString(url, d.installReferrer)
                        && SdkUtils.equalsLong(huaweiClickTime, d.clickTime)
                        && SdkUtils.equalsLong(huaweiInstallTime, d.installTime);
            case InstallSourceNames.SOURCE_SAMSUNG:
                return SdkUtils.equalsString(samsungUrl, d.installReferrer)
                        && SdkUtils.equalsLong(samsungClickTime, d.clickTime)
                        && SdkUtils.equalsLong(samsungInstallTime, d.installTime);
            case InstallSourceNames.SOURCE_XIAOMI:
                return SdkUtils.equalsString(xiaomiUrl, d.installReferrer)
                        && SdkUtils.equalsLong(xiaomiClickTime, d.clickTime)
                        && SdkUtils.equalsLong(xiaomiInstallTime, d.installTime)
                        && SdkUtils.equalsLong(xiaomiServerClickTime, d.serverClickTime)
                        && SdkUtils.equalsLong(xiaomiServerInstallTime, d.serverInstallTime)
                        && SdkUtils.equalsString(xiaomiVersion, d.installVersion);
            case InstallSourceNames.SOURCE_VIVO:
                return SdkUtils.equalsString(vivoUrl, d.installReferrer)
                        && SdkUtils.equalsLong(vivoClickTime, d.clickTime)
                        && SdkUtils.equalsLong(vivoInstallTime, d.installTime)
                        && SdkUtils.equalsString(vivoVersion, d.installVersion);
            case InstallSourceNames.SOURCE_META:
                return SdkUtils.equalsString(metaUrl, d.installReferrer)
                        && SdkUtils.equalsLong(metaClickTime, d.clickTime)
                        && SdkUtils.equalsBoolean(metaIsClick, d.isClick);
            default:
                // An unrecognised source name never looks new, and update stores nothing for it.
                return true;
        }
    }

    /**
     * Keeps the details in the fields of this source.
     */
    public synchronized void update(@NonNull ReferrerDetails d, @NonNull String source) {
        switch (source) {
            case InstallSourceNames.SOURCE_GOOGLE:
                googleUrl = d.installReferrer;
                googleClickTime = d.clickTime;
                googleInstallTime = d.installTime;
                googleServerClickTime = d.serverClickTime;
                googleServerInstallTime = d.serverInstallTime;
                googleVersion = d.installVersion;
                googlePlayInstant = d.googlePlayInstant;
                break;
            case InstallSourceNames.SOURCE_HUAWEI_ADS:
            case InstallSourceNames.SOURCE_HUAWEI_APP_GALLERY:
                // Only the URL is split by source; the times below are written for both Huawei
                // sources, so the later call wins.
                if (InstallSourceNames.SOURCE_HUAWEI_ADS.equals(source)) {
                    huaweiAdsUrl = d.installReferrer;
                } else {
                    huaweiGalleryUrl = d.installReferrer;
                }
                huaweiClickTime = d.clickTime;
                huaweiInstallTime = d.installTime;
                break;
            case InstallSourceNames.SOURCE_SAMSUNG:
                samsungUrl = d.installReferrer;
                samsungClickTime = d.clickTime;
                samsungInstallTime = d.installTime;
                break;
            case InstallSourceNames.SOURCE_XIAOMI:
                xiaomiUrl = d.installReferrer;
                xiaomiClickTime = d.clickTime;
                xiaomiInstallTime = d.installTime;
                xiaomiServerClickTime = d.serverClickTime;
                xiaomiServerInstallTime = d.serverInstallTime;
                xiaomiVersion = d.installVersion;
                break;
            case InstallSourceNames.SOURCE_VIVO:
                vivoUrl = d.installReferrer;
                vivoClickTime = d.clickTime;
                vivoInstallTime = d.installTime;
                vivoVersion = d.installVersion;
                break;
            case InstallSourceNames.SOURCE_META:
                metaUrl = d.installReferrer;
                metaClickTime = d.clickTime;
                metaIsClick = d.isClick;
                break;
            // Unknown sources are ignored, in line with matches returning true for them.
            default:
                break;
        }
    }

    @NonNull
    @Override
    public synchronized String toString() {
        // Lists only each source's URL; times, versions and flags are left out.
        return "AttributionData{google=" + googleUrl + ", huaweiAds=" + huaweiAdsUrl
                + ", huaweiAppGallery=" + huaweiGalleryUrl + ", samsung=" + samsungUrl
                + ", xiaomi=" + xiaomiUrl + ", vivo=" + vivoUrl + ", meta=" + metaUrl + "}";
    }
}
