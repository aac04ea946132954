/*
 * Runs the payment and WeChat plugins with no real apps present: WeChat counts as installed once
 * its package is added to the shadow package manager, outgoing requests are read back from the
 * activity's next started intent, and WeChat's reply is replayed by starting WXEntryActivity with
 * a prepared intent.
 */
package com.peltalia.ai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;
import com.peltalia.ai.app.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * WXAuthPlugin and WXPayPlugin keep their WeChat link in a static field bound to the first
 * activity that used it, so each is called from one test alone.
 */
public class PaymentAndWeChatTest extends BridgeTest {

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    private boolean weChatInstalled(String plugin) throws Exception {
        return call(plugin, "isInstalled", "{}").resolved().getBoolean("installed");
    }

    /** WeChat answers a sign-in by starting WXEntryActivity. */
    private void weChatAnswers(int errCode, String code) {
        Intent answer = new Intent(activity, WXEntryActivity.class)
            .putExtra("command", "sendAuth").putExtra("errCode", errCode).putExtra("code", code);
        // setup runs onCreate, which hands the intent to the WeChat API and finishes, so
        // isFinishing shows the handler ran to the end.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void alipayPayAnswersUnpaid() throws Exception {
        JSObject result = call("AlipayPay", "pay", "{\"orderInfo\":\"app_id=2021&biz_content=x&sign=y\"}").resolved();
        // The status, result and memo are passed through from PayTask's result map.
        assertEquals("6001", result.getString("resultStatus"));
        assertTrue(result.has("result"));
        assertFalse(result.getString("memo").isEmpty());
        assertEquals("缺少 orderInfo 参数", call("AlipayPay", "pay", "{}").rejected());
    }

    @Test
    public void wxAuthSignsInThroughWeChatAndWXEntryActivity() throws Exception {
        assertFalse(weChatInstalled("WXAuth"));
        // Without WeChat installed, login rejects before anything is sent.
        assertEquals("未安装微信，请先安装微信客户端", call("WXAuth", "login", "{}").rejected());

        installWeChat();
        assertTrue(weChatInstalled("WXAuth"));
        Answer first = call("WXAuth", "login", "{}");
        // Login stays open until WeChat's reply; the request goes to the WeChat package with the
        // userinfo scope and a fixed state.
        assertTrue(first.pending());
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("scope"));
        assertEquals("peltalia_login", toWeChat.getStringExtra("state"));

        Answer second = call("WXAuth", "login", "{}");
        // Only one login waits at a time: a new login rejects the earlier one as cancelled.
        assertEquals("登录已取消", first.rejected());
        weChatAnswers(0, "061Abc");
        // errCode 0 resolves the waiting login, here the second one, with the authorization code.
        assertEquals("061Abc", second.resolved().getString("code"));

        Answer cancelled = call("WXAuth", "login", "{}");
        weChatAnswers(-2, null);
        // errCode -2 rejects with the user-cancelled message.
        assertEquals("用户取消了微信登录", cancelled.rejected());
    }

    @Test
    public void wxPayHandsThePayRequestToWeChat() throws Exception {
        // The missing prepayId is reported before the install check, while WeChat is still absent.
        assertEquals("缺少prepayId参数", call("WXPay", "pay", "{\"partnerId\":\"1900000109\"}").rejected());
        assertFalse(weChatInstalled("WXPay"));

        installWeChat();
        assertTrue(weChatInstalled("WXPay"));
        Answer pay = call("WXPay", "pay",
            "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx201410272009395522657a690389285100\","
                + "\"nonceStr\":\"5K8264ILTKCH16CQ\",\"timeStamp\":\"1414561699\",\"sign\":\"oR9d8P\"}");
        // pay resolves success once the request is handed to WeChat, before any payment result
        // exists.
        assertTrue(pay.resolved().getBoolean("success"));
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        // The request carries the app id, the order fields as given, and the fixed package value
        // Sign=WXPay.
        assertEquals("YOUR_WECHAT_APP_ID", toWeChat.getStringExtra("appId"));
        assertEquals("wx201410272009395522657a690389285100", toWeChat.getStringExtra("prepayId"));
        assertEquals("Sign=WXPay", toWeChat.getStringExtra("packageValue"));
        assertEquals("1414561699", toWeChat.getStringExtra("timeStamp"));
        assertEquals("oR9d8P", toWeChat.getStringExtra("sign"));
    }
}
