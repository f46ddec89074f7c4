/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: the engine (GL view, Lua VM) is not rebuilt.
 * It only keeps the app's package name for Cocos2dxHelper and runs GL-thread work at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sPackageName = getPackageName();
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
