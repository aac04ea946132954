/*
 * Exposes one JS-callable pay method that takes an order string and runs the Alipay SDK's payV2 on
 * a new background thread against the current activity. It resolves with the resultStatus, result
 * and memo fields. The call is rejected before any thread starts when orderInfo is missing or
 * empty, and later if the SDK call throws.
 */
package com.peltalia.ai.app;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AlipayPay")
public class AlipayPayPlugin extends Plugin {

    @PluginMethod
    public void pay(PluginCall call) {
        final String orderInfo = call.getString("orderInfo");
        // Null and empty are both rejected, so payV2 is never reached without an order string.
        if (orderInfo == null || orderInfo.isEmpty()) {
            call.reject("缺少 orderInfo 参数");
            return;
        }

        // 支付宝 SDK 必须在子线程中调用，不能阻塞主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PayTask alipay = new PayTask(getActivity());
                    // 第二个参数 true 表示调用 SDK 时显示 loading
                    java.util.Map<String, String> result = alipay.payV2(orderInfo, true);
                    JSObject ret = new JSObject();
                    // A null map or a missing key becomes "", so every resolved object carries all
                    // three keys as strings.
                    ret.put("resultStatus", result != null && result.get("resultStatus") != null ? result.get("resultStatus") : "");
                    ret.put("result", result != null && result.get("result") != null ? result.get("result") : "");
                    ret.put("memo", result != null && result.get("memo") != null ? result.get("memo") : "");
                    call.resolve(ret);
                } catch (Exception e) {
                    call.reject("支付宝SDK调用失败: " + e.getMessage());
                }
            }
        }).start();
    }
}
