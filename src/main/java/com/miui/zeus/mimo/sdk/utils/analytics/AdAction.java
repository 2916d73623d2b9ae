/*
 * FeedbackStore stores each action by name(). Renaming a constant changes the text of new records,
 * while old records keep the old name.
 */
package com.miui.zeus.mimo.sdk.utils.analytics;

/**
 * What happened to an ad, as FeedbackStore keeps it.
 */
public enum AdAction {
    VIEW,
    CLICK,
    CLOSE,
    APP_H5_LAUNCH_START,
    APP_LAUNCH_START_PACKAGENAME,
    APP_LAUNCH_SUCCESS_PACKAGENAME,
    APP_LAUNCH_FAIL_PACKAGENAME,
    APP_LAUNCH_SUCCESS_DEEPLINK,
    APP_LAUNCH_FAIL_DEEPLINK,
    APP_START_DOWNLOAD,
    APP_DOWNLOAD_SUCCESS,
    APP_DOWNLOAD_FAIL,
    APP_INSTALL_START,
    APP_INSTALL_SUCCESS
}
