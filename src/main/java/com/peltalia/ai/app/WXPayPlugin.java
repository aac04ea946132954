/*
 * Starts WeChat Pay from the web layer. It reads the pay fields from the call, builds an OpenSDK
 * PayReq with the fixed app id, and sends it through an IWXAPI that is created and registered
 * lazily. The call resolves once WeChat accepts the request; this class never receives or reports
 * the payment outcome.
 */
package com.peltalia.ai.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WXPay plugin (Android)
 * Wraps WeChat OpenSDK PayReq so the WebView can start WeChat Pay.
 * The native side registers its own IWXAPI and calls sendReq() directly;
 * the call resolves with {success: true} once the request has been sent.
 */
@CapacitorPlugin(name = "WXPay")
public class WXPayPlugin extends Plugin {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Static, so every instance of the plugin reuses one registered API object.
     */
    private static volatile IWXAPI wxApi = null;

    /**
     * Creates and registers the API on first use; later calls return the same object.
     */
    private synchronized IWXAPI ensureWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getActivity(), APP_ID, false);
            wxApi.registerApp(APP_ID);
        }
        return wxApi;
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        boolean installed = ensureWxApi().isWXAppInstalled();
        JSObject result = new JSObject();
        result.put("installed", installed);
        call.resolve(result);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        String partnerId = call.getString("partnerId", "");
        String prepayId = call.getString("prepayId", "");
        // packageValue defaults to "Sign=WXPay"; the other fields default to empty strings and are
        // passed on as given.
        String packageValue = call.getString("packageValue", "Sign=WXPay");
        String nonceStr = call.getString("nonceStr", "");
        String timestamp = call.getString("timeStamp", "");
        String sign = call.getString("sign", "");

        // prepayId is the only field required, and it is checked before WeChat is contacted.
        if (prepayId.isEmpty()) {
            call.reject("缺少prepayId参数");
            return;
        }

        IWXAPI api = ensureWxApi();
        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信，请先安装微信客户端");
            return;
        }

        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timestamp;
        req.sign = sign;

        // true only means the request was handed to WeChat, not that payment succeeded.
        boolean sent = api.sendReq(req);
        if (sent) {
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } else {
            call.reject("调起微信支付失败");
        }
    }
}
