/*
 * Stand-in for the cocos2d-x engine's Lua bridge. The Lua VM is not here: each call into Lua and each
 * release of a Lua function is printed on standard output, so that a run shows what Lua received.
 */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println("Lua function " + luaFunctionId + " called with \"" + value + "\"");
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("Lua global " + luaFunctionName + " called with \"" + value + "\"");
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        System.out.println("Lua function " + luaFunctionId + " released");
        return 0;
    }
}
