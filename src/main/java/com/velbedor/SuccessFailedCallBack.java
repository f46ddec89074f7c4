package com.velbedor;

/**
 * One outcome of an operation started for Lua: success or failure, each with a message.
 */
public interface SuccessFailedCallBack {
    /**
     * Called with the result to hand to Lua, such as a downloaded file's full path.
     */
    void SuccessCallBack(String msg);

    /**
     * Called in place of SuccessCallBack, with the error text.
     */
    void FailedCallBack(String msg);
}
