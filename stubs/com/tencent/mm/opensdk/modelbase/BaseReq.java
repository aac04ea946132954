// Stand-in for the WeChat OpenSDK (its work is done by the WeChat app): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

    /** The request's fields, as the WeChat app receives them in an intent. */
    public abstract void toBundle(Bundle bundle);
}
