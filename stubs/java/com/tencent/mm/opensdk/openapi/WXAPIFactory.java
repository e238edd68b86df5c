// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): a sign-in service stand-in; sendReq only records the request, it grants nothing by itself.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {

    private static final int COMMAND_SENDAUTH = 1;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Ignores all three arguments, while the SDK binds the handle to the app id and context.
        return new WXApi();
    }

    private static class WXApi implements IWXAPI {

        // The last request handed to "WeChat"; nothing answers it unless WeChat sends a response intent.
        static BaseReq lastReq;

        @Override
        public boolean sendReq(BaseReq req) {
            // Never opens WeChat and always returns true, while the SDK launches WeChat to carry
            // the request.
            lastReq = req;
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("_wxapi_command_type")) {
                return false;
            }
            if (intent.getIntExtra("_wxapi_command_type", 0) != COMMAND_SENDAUTH) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
            resp.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
            resp.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
            handler.onResp(resp);
            return true;
        }
    }
}
