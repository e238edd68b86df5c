/*
 * Receives WeChat SDK results: each incoming intent goes to IWXAPI.handleIntent, which calls back
 * onReq or onResp. A successful authorization forwards its code to the rest of the app by local
 * broadcast. Cancel and denial show a message, and every result closes the activity.
 */
package com.norvezo.bhshare.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI iwxapi;
    @Override
    protected int getLayout() {
        return R.layout.activity_w_x_entry_activity;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_x_entry_activity);
        iwxapi = WXAPIFactory.createWXAPI(this, WxConfig.WX_APPID, false);
        iwxapi.handleIntent(getIntent(), WXEntryActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, and the activity closes straight after handing the
        // intent over.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Intent intent = new Intent();
                intent.setAction("WX_LOGIN");
                // Sent only inside this app; the action "WX_LOGIN" and extra "wxCode" must
                // match the receiver.
                intent.setPackage(getPackageName());
                // The cast expects the response to come from a SendAuth request, which carries the
                // authorization code.
                String code = ((SendAuth.Resp) baseResp).code;
                intent.putExtra("wxCode", code);
                LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                showMsg("已取消");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showMsg("用户已拒绝");
                finish();
                break;
            // Other error codes close without a message.
            default:
                finish();
                break;
        }

    }
}
