/*
 * Receives a GetFromWeb result, either the body text or an error message, on its worker thread.
 */
package com.beldelin.soupdate;

public interface HttpCallbackListener{

    void onFinish(String response);

    void onErr(String errMsg);

}
