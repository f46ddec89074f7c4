/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper. There is no GL thread here: work queued for it
 * runs at once on the calling thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    static String sPackageName;

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    public static String getCocos2dxPackageName() {
        return sPackageName;
    }
}
