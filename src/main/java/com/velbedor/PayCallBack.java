/*
 * Wraps two Lua function handles from the Cocos2d-x Lua bridge as a success/failure callback: the
 * arriving outcome's message is passed to its Lua function on the GL thread, then both handles are
 * released.
 */
package com.velbedor;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class PayCallBack implements SuccessFailedCallBack {
    private  int luaSuccessMethod = -1;
    private  int luaFailedMethod = -1;

    /**
     * Only positive handles are kept; e.g. (5, 0) stores success 5 and leaves failure at -1,
     * meaning no function.
     */
    public PayCallBack(int success, int failed) {
        if(success > 0)
            luaSuccessMethod = success;
        if(failed > 0)
            luaFailedMethod = failed;

    }

    public void ReleaseAllFuns() {
        if (luaSuccessMethod != -1)
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaSuccessMethod);
        if (luaFailedMethod != -1)
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFailedMethod);
    }

    @Override
    public void SuccessCallBack(final String msg) {
        if (luaSuccessMethod != -1)
            Cocos2dxHelper.runOnGLThread(new Runnable() {

                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaSuccessMethod, msg);
                    // Released after the call so the handle is still valid when Lua runs; without
                    // a success function the release happens at once on the calling thread.
                    ReleaseAllFuns();
                }
            });
        else
            ReleaseAllFuns();

    }

    @Override
    public void FailedCallBack(final String msg) {
        if (luaFailedMethod != -1)
            Cocos2dxHelper.runOnGLThread(new Runnable() {

                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFailedMethod, msg);
                    ReleaseAllFuns();
                }
            });
        else
            ReleaseAllFuns();
    }
}
