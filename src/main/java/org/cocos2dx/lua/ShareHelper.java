package org.cocos2dx.lua;

/**
 * Shared values that Lua sets for the login paths; PushID is appended to an already-logged-in
 * Facebook result.
 */
public class ShareHelper {
    /**
     * Empty by default. When Lua sets it, it is appended as "-push1" to a current-token login
     * result.
     */
    public static String PushID = "";
}
