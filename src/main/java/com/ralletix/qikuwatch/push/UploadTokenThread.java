/*
 * Sends the push device token to the user/writeToken endpoint from a separate thread. The URL is
 * built once in the constructor. run issues one GET, and its listener clears isRunning when the
 * server answers Ok or Token_Validate.
 */
package com.ralletix.qikuwatch.push;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadTokenThread extends Thread{
    private final static long SLEEP_TIMEOUT = 5000;
    
    /**
     * Starts true; stopUpload and an Ok or Token_Validate response set it false, and nothing here
     * sets it back to true.
     */
    private boolean isRunning = true;
    private String request_url = null;

    /**
     * The token is fixed into the URL at construction, so a different token needs a new thread.
     */
    public UploadTokenThread(String push_token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceToken", push_token);
        request_url = ApiBuilder.buildParaMapToRequestURL("user/writeToken", params);
    }

    public void stopUpload(){
        this.isRunning = false;
    }
    
    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing, so only the request below has an
        // effect.
        super.run();
        RequestWrapper requestWrapper = new RequestWrapper(SmartWatchApplication.getAppContext());

        requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject t) {
                Debugger.d("upload", "get upload response:" + t.toString());
                // Any other result code leaves isRunning true.
                if (ResponseResult.buildResponse(t)._code == ResponseResultCode.Ok) {
                    isRunning = false;
                } else if (ResponseResult.buildResponse(t)._code == ResponseResultCode.Token_Validate) {
                    isRunning = false;
                }
            }
        }, null);

    }

}
