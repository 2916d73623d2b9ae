/*
 * One ad parsed from an element of the server's "adInfos" array. fromJson uses opt getters, so an
 * absent string field becomes "" (packageName alone becomes null), an absent int 0, an absent
 * boolean false and an absent array null. isVideo decides which URL is the main or secondary
 * resource. After caching, the caller stores local paths through the setters; only the main path
 * can be read back.
 */
package com.miui.zeus.mimo.sdk.load.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad as the ad server describes it. Its main resource is the picture of an image ad or the
 * video of a video ad; a video's secondary resource is its cover picture, and its tertiary one, the
 * icon, is optional. The resource paths are where the cache holds them.
 */
public class AdInfo {
    private String id;
    private String tagId;
    private String requestId;
    /**
     * 0 when the server sends no template number.
     */
    private int template;
    private String title;
    private String summary;
    private String brand;
    private String adMark;
    private String buttonName;
    private String imgUrl;
    private String videoUrl;
    private String iconUrl;
    private String h5Template;
    private String landingPageUrl;
    private String actionUrl;
    private String deeplink;
    private String packageName;
    private String downloadUrl;
    private String openType;
    private String passBack;
    private String source;
    private boolean downloadAd;
    private boolean autoLaunch;
    /**
     * null when absent or not an array.
     */
    private JSONArray dspWeights;

    /**
     * null until the caller stores the cached path after a download.
     */
    private String mainResourcePath;
    private String secondaryResourcePath;
    private String tertiaryResourcePath;

    public static AdInfo fromJson(JSONObject json, String requestId) {
        AdInfo adInfo = new AdInfo();
        // Comes from the whole answer rather than the ad object, so all ads of one response share
        // it.
        adInfo.requestId = requestId;
        adInfo.id = json.optString("id");
        adInfo.tagId = json.optString("tagId");
        adInfo.template = json.optInt("template");
        adInfo.title = json.optString("title");
        adInfo.summary = json.optString("summary");
        adInfo.brand = json.optString("brand");
        adInfo.adMark = json.optString("adMark");
        adInfo.buttonName = json.optString("buttonName");
        adInfo.imgUrl = json.optString("imgUrl");
        adInfo.videoUrl = json.optString("videoUrl");
        adInfo.iconUrl = json.optString("iconUrl");
        adInfo.h5Template = json.optString("h5Template");
        adInfo.landingPageUrl = json.optString("landingPageUrl");
        adInfo.actionUrl = json.optString("actionUrl");
        adInfo.deeplink = json.optString("deeplink");
        // The explicit null fallback makes a missing package read as null rather than "";
        // TextUtils.isEmpty checks elsewhere treat the two the same.
        adInfo.packageName = json.optString("packageName", null);
        adInfo.downloadUrl = json.optString("downloadUrl");
        adInfo.openType = json.optString("openType");
        adInfo.passBack = json.optString("passBack");
        adInfo.source = json.optString("source");
        adInfo.downloadAd = json.optBoolean("downloadAd");
        adInfo.autoLaunch = json.optBoolean("autoLaunch");
        adInfo.dspWeights = json.optJSONArray("dspWeights");
        return adInfo;
    }

    public String getId() {
        return id;
    }

    public String getTagId() {
        return tagId;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getBrand() {
        return brand;
    }

    public String getAdMarkText() {
        return adMark;
    }

    public String getButtonText() {
        return buttonName;
    }

    public String getH5Template() {
        return h5Template;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getOpenType() {
        return openType;
    }

    public String getPassBack() {
        return passBack;
    }

    public String getSource() {
        return source;
    }

    public boolean isDownloadAd() {
        return downloadAd;
    }

    public boolean isAutoLaunch() {
        return autoLaunch;
    }

    public JSONArray getDspWeights() {
        return dspWeights;
    }

    public boolean isVideo() {
        // A missing videoUrl reads as "", which makes this an image ad.
        return !TextUtils.isEmpty(videoUrl);
    }

    public String getMainResourceUrl() {
        // With videoUrl "v" and imgUrl "i" the main resource is "v". With videoUrl "" it is "i",
        // which may itself be "" when the picture is missing too.
        return isVideo() ? videoUrl : imgUrl;
    }

    public String getSecondaryResourceUrl() {
        // For an image ad this is null, meaning no secondary resource. For a video ad the picture
        // URL serves as the cover and may be "".
        return isVideo() ? imgUrl : null;
    }

    public String getTertiaryResourceUrl() {
        // Returned for either kind of ad; a missing icon gives "".
        return iconUrl;
    }

    /**
     * The three setters record where the cache holds each resource, in the same order as the three
     * URL getters.
     */
    public void setMainResourcePath(String path) {
        mainResourcePath = path;
    }

    public void setSecondaryResourcePath(String path) {
        secondaryResourcePath = path;
    }

    public void setTertiaryResourcePath(String path) {
        tertiaryResourcePath = path;
    }

    /**
     * The cached path of the main resource: the picture, or the video of a video ad.
     */
    public String getLocalImagePath() {
        return mainResourcePath;
    }
}
