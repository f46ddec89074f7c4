/*
 * Callback base class whose success and failure hooks do nothing until overridden.
 */
package org.cocos2dx.Downloader;

public class CDNHelperListener {
    public void onSuccess (){

    }
    public void onFailed (String strmsg){

    }
}
