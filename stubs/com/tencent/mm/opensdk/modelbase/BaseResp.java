// Stand-in for the WeChat OpenSDK (its work is done by the WeChat app): a response from WeChat.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    /**
     * The SDK defines more error codes than these two.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    /** Reads the response that the WeChat app sent back in an intent. */
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("errCode");
    }
}
