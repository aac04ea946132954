package com.peltalia.ai.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WXAuth plugin (Android)
 * Wraps WeChat OpenSDK SendAuth so the WebView can trigger WeChat
 * authorization (scope snsapi_userinfo, state peltalia_login).
 *
 * Flow: JS calls login() -> native sendReq(SendAuth) -> the auth result is
 * passed to onWxAuthResult() -> plugin resolves the pending call with {code}.
 */
@CapacitorPlugin(name = "WXAuth")
public class WXAuthPlugin extends Plugin {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /** The in-flight login call, settled by onWxAuthResult. */
    private static volatile PluginCall pendingCall = null;
    /**
     * Both fields are static, so the static onWxAuthResult can reach them without a plugin
     * instance.
     */
    private static volatile IWXAPI wxApi = null;

    /**
     * The API is created on first use and bound to the activity current at that moment.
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
    public void login(PluginCall call) {
        IWXAPI api = ensureWxApi();
        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信，请先安装微信客户端");
            return;
        }
        // Only one concurrent login at a time; cancel any prior pending call.
        synchronized (WXAuthPlugin.class) {
            if (pendingCall != null) {
                // A new login rejects the earlier one first, so at most one call waits for a result.
                pendingCall.reject("登录已取消");
            }
            pendingCall = call;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "peltalia_login";

        // True only means the request was handed to WeChat. The call stays pending until
        // onWxAuthResult.
        boolean sent = api.sendReq(req);
        if (!sent) {
            pendingCall = null;
            call.reject("拉起微信授权失败");
        }
    }

    /**
     * Delivers a WeChat auth result to the pending login call.
     * Resolves (success, code) or rejects (cancelled / other error).
     */
    public static synchronized void onWxAuthResult(int errCode, String code) {
        // Reading and clearing first means a repeated result settles the call only once. A result
        // with no pending call is dropped.
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) return;

        // ERR_OK with a null or empty code falls through to the generic failure, which includes
        // the error code.
        if (errCode == BaseResp.ErrCode.ERR_OK && code != null && !code.isEmpty()) {
            JSObject result = new JSObject();
            result.put("code", code);
            call.resolve(result);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            call.reject("用户取消了微信登录");
        } else {
            call.reject("微信授权失败(" + errCode + ")");
        }
    }
}
