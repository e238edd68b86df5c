// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): base of requests sent to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
