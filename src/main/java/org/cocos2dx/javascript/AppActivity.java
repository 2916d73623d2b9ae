/*
 * Hands this activity to SDKWrapper during onCreate, replacing any context an earlier instance
 * stored.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's launcher activity; it gives SDKWrapper its context.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKWrapper.getInstance().init(this);
    }
}
