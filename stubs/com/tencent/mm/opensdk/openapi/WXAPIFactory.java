// Stand-in for the WeChat OpenSDK (its work is done by the WeChat app): hands requests to the
// WeChat app in an intent and reads the responses that it sends back.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {}

    /**
     * checkSignature is ignored; with true the SDK checks the installed WeChat app's signature
     * before use.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatLink(context, appId);
    }

    private static final class WeChatLink implements IWXAPI {
        private final Context context;
        private String appId;

        WeChatLink(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always succeeds here, whereas the SDK's registerApp can return false, for instance
            // when WeChat is not installed.
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) return false;
            Bundle fields = new Bundle();
            req.toBundle(fields);
            Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(WECHAT_PACKAGE)
                .putExtra("callerAppId", appId)
                .putExtra("callerPackage", context.getPackageName())
                .putExtras(fields)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            // Only a sign-in response (it carries an errCode) is read; nothing else comes back here.
            if (extras == null || !extras.containsKey("errCode")
                    || !SendAuth.COMMAND.equals(extras.getString("command"))) return false;
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
