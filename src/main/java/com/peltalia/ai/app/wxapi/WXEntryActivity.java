/*
 * Handles every intent WeChat delivers, on first launch or when the running activity is reused, by
 * passing it to the WeChat API with itself as the event handler and then finishing at once, so no
 * screen is left behind.
 */
package com.peltalia.ai.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peltalia.ai.app.WXAuthPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its answer; a sign-in answer goes to WXAuthPlugin.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is built with WXAuthPlugin's app ID and with signature checking off.
        api = WXAPIFactory.createWXAPI(this, WXAuthPlugin.APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with this newest callback.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        // Only sign-in responses reach WXAuthPlugin; requests and other response types are dropped
        // without effect.
        if (resp instanceof SendAuth.Resp) {
            WXAuthPlugin.onWxAuthResult(resp.errCode, ((SendAuth.Resp) resp).code);
        }
    }
}
