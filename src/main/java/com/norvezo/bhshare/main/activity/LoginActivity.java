/*
 * Logs a user in either with a phone number plus SMS code or through WeChat authorization. On
 * success it saves the user as JSON in preferences under "NewUserModel", hands it to
 * CloudLessonMessageLoop and closes. The phone path enables its buttons only at 11 phone
 * characters and a 6-character code, sends the code with a 60-second resend countdown, then posts
 * a type 2 login. The WeChat path sends an auth request through the SDK and gets the code back
 * through a local "WX_LOGIN" broadcast, registered in onCreate and removed in onDestroy; the code
 * is then posted as a type 3 login. A WeChat account without a phone goes to BindPhoneNunActivity
 * under request code 44, and onActivityResult finishes the login with the returned phone.
 */
package com.norvezo.bhshare.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.model.bean.LoginModel;
import com.norvezo.bhshare.main.model.bean.UserModel;
import com.norvezo.bhshare.main.model.bean.WxLoginModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.utils.ToastUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
    private static final String TAG = "LoginActivity";
    private Button getCaptchaButton;
    private Button loginButton;
    private EditText phoneNumberEditText;
    private EditText captchaEditText;
    /**
     * Countdown for the captcha button; on each captcha request the old one is cancelled and a new
     * one started.
     */
    private TimeCount timeCount;
    private ImageView wxLoginImg;
    private IWXAPI wxapi;
    /**
     * WeChat user built in loginByWXUserInfo and kept across the BindPhoneNunActivity round trip,
     * so onActivityResult can add the phone and finish the login.
     */
    private UserModel wxUserModel;

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());//初始化屏幕适配器
        initView();
        myOnClick();
        //注册广播接收者，用以接收微信登录code
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("WX_LOGIN"));
    }

    private void initView() {
        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit_text);
        captchaEditText = (EditText) findViewById(R.id.captcha_edit_text);
        getCaptchaButton = (Button) findViewById(R.id.get_captcha_button);
        loginButton = (Button) findViewById(R.id.login_button);
        wxLoginImg = (ImageView) findViewById(R.id.wx_login_img);
        // Both buttons start disabled; the text watchers enable them once the inputs reach the
        // required lengths.
        getCaptchaButton.setEnabled(false);
        loginButton.setEnabled(false);
    }

    private void myOnClick(){
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The phone field drives both buttons, while the captcha field drives only the
                // login button.
                checkLoginBtnState();
                checkGetCaptchaNumBtnState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        captchaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkLoginBtnState();
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });

        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneNumberEditText.getText().toString();
                // An empty number stops here, before any request is sent or countdown started.
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtils.showToast(LoginActivity.this, "请输入手机号");
                    return;
                } else {
                    captchaEditText.setFocusable(true);
                    captchaEditText.setFocusable(true);
                    captchaEditText.setFocusableInTouchMode(true);
                    captchaEditText.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Moves focus and the soft keyboard to the code field so the SMS code can be
                    // typed right away.
                    inputManager.showSoftInput(captchaEditText, 0);
                }
                // The second argument is sent as the validTime form field.
                getCaptchaRequest(phoneNumber, 1);
                // Cancelling the running timer keeps two countdowns from writing to the same
                // button.
                if (timeCount != null) {
                    timeCount.cancel();
                }
                // 60 000 ms in total with one tick per 1 000 ms, so the button label counts down
                // once a second for a minute.
                timeCount = new TimeCount(1000 * 60, 1000);//初始化计时器
                timeCount.start();//开始计时
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneNumberEditText.getText().toString();
                String captcha = captchaEditText.getText().toString();
                if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(captcha)) {
                    // Type 2 is the SMS code login: the phone number is the identifier and the
                    // code is the credential.
                    loginRequest(2, phoneNumber, captcha);
                } else {
                    ToastUtils.showToast(LoginActivity.this, "请核对手机或验证码");
                }
            }
        });

        wxLoginImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weChatAuth();
            }
        });
    }

    private void weChatAuth() {
        // The API object is created on the first tap and reused on later taps.
        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        }
        SendAuth.Req req = new SendAuth.Req();
        // The scope and state are fixed values sent with every auth request.
        req.scope = "snsapi_userinfo";
        req.state = "wx_login_duzun";
        wxapi.sendReq(req);
    }

    //使用微信返回的code,拿用户登录信息
    private void loginByWXUserInfo(String code) {
        // Posts the WeChat code as a type 3 login.
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "3");
        map.put("code", code);
        OkHttpUtils.getInstance().PostWithFormData("http://lessons.example/api/user/loginByWXUserInfo", map, new MyCallBack<WxLoginModel>() {
            @Override
            public void onSuccess(Response response, WxLoginModel wxLoginModel) {
                // A non-zero status shows the server message, and the activity stays open.
                if (wxLoginModel.getStatus() != 0) {
                    showMsg(wxLoginModel.getMessage());
                } else {
                    wxUserModel = new UserModel();
                    wxUserModel.setNew_user_id(wxLoginModel.getData().getId());
                    wxUserModel.setNew_user_name(wxLoginModel.getData().getNickname());
                    wxUserModel.setNew_user_role(wxLoginModel.getData().getRole());
                    // If the account has a phone the login completes now. Without one the user
                    // must bind a phone first, and the login completes in onActivityResult under
                    // request code 44.
                    if (!TextUtils.isEmpty(wxLoginModel.getData().getPhone())) {
                        wxUserModel.setNew_user_phone(wxLoginModel.getData().getPhone());
                        //存储用户详细信息到sp
                        PreferenceUtils.putString(LoginActivity.this, "NewUserModel", new Gson().toJson(wxUserModel));
                        CloudLessonMessageLoop.getInstance().setUserModel(wxUserModel);
                        finish();
                    } else {
                        Intent intent = new Intent(LoginActivity.this, BindPhoneNunActivity.class);
                        intent.putExtra("userId",wxLoginModel.getData().getId());
                        startActivityForResult(intent,44);
                    }
                }
            }

            @Override
            public void onError(Response response) {
                Log.d(TAG, "onError微信失败: " + response.message());
                showMsg(response.message());
            }

            @Override
            public void onFailure(Request request, Exception e) {
                Log.d(TAG, "onFailure微信失败: " + e.getMessage());
                showMsg(e.getMessage());
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }


    //获取手机验证码
    private void getCaptchaRequest(String phone, int validTime) {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("validTime", String.valueOf(validTime));
        OkHttpUtils.getInstance().PostWithFormData("http://lessons.example/api/user/sendMsg", map, new MyCallBack<String>() {
            @Override
            public void onSuccess(Response response, String result) {
                Log.d(TAG, "onSuccess: " + result);
                // The response arrives as a raw string and is parsed here. An empty body or
                // unparsable JSON shows the generic failure toast, while a non-zero status shows
                // the server's own message.
                if (TextUtils.isEmpty(result)) {
                    ToastUtils.showToast(LoginActivity.this, "验证码发送失败!");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("status") == 0) {
                            ToastUtils.showToast(LoginActivity.this, "验证码发送成功!");
                        } else {
                            ToastUtils.showToast(LoginActivity.this, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(LoginActivity.this, "验证码发送失败!");
                    }

                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                ToastUtils.showToast(LoginActivity.this, "验证码发送失败!");
            }

            @Override
            public void onError(Response response) {
                ToastUtils.showToast(LoginActivity.this, "验证码发送失败!");
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    //统一登录 type 2: 短信验证码登录
    private void loginRequest(int type, String identifier, String credential) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", String.valueOf(type));
        map.put("identifier", identifier);
        map.put("credential", credential);
        OkHttpUtils.getInstance().PostWithFormData("http://lessons.example/api/user/login", map, new MyCallBack<LoginModel>() {
            @Override
            public void onSuccess(Response response, LoginModel loginModel) {
                // A non-zero status shows the server message and keeps the user on this screen.
                if (loginModel.getStatus() != 0) {
                    ToastUtils.showToast(LoginActivity.this, loginModel.getMessage());
                } else {
                    UserModel userModel = new UserModel();
                    userModel.setNew_user_id(loginModel.getData().getId());
                    userModel.setNew_user_phone(loginModel.getData().getPhone());
                    userModel.setNew_user_name(loginModel.getData().getNickname());
                    userModel.setNew_user_role(loginModel.getData().getRole());
                    //存储用户详细信息到sp
                    PreferenceUtils.putString(LoginActivity.this, "NewUserModel", new Gson().toJson(userModel));
                    // The user is saved to preferences and set on CloudLessonMessageLoop before
                    // finishing; both WeChat paths repeat these same steps.
                    CloudLessonMessageLoop.getInstance().setUserModel(userModel);
                    LoginActivity.this.finish();
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                ToastUtils.showToast(LoginActivity.this, "登录失败!");
            }

            @Override
            public void onError(Response response) {
                ToastUtils.showToast(LoginActivity.this, "登录失败!");
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    //判断输入框是否符合登录条件
    private void checkLoginBtnState() {
        // Enabled only at exactly 11 phone characters and 6 code characters; for example, a
        // 10-character number keeps login disabled whatever the code.
        if (phoneNumberEditText.getText().toString().length() == 11 && captchaEditText.getText().toString().length() == 6) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    //判断能否获取验证码
    private void checkGetCaptchaNumBtnState() {
        // Any length other than 11 disables the button, even while no countdown is running.
        if (phoneNumberEditText.getText().toString().length() == 11) {
            getCaptchaButton.setEnabled(true);
        } else {
            getCaptchaButton.setEnabled(false);
        }
    }

    /**
     * Drives the captcha button: on each tick it is disabled and shows the seconds left, and when
     * time runs out it is re-enabled with its original label.
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            getCaptchaButton.setText("获取");
            getCaptchaButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            getCaptchaButton.setEnabled(false);
            // Whole seconds left, rounded down; for example, 42 500 ms shows 42.
            getCaptchaButton.setText(millisUntilFinished / 1000 + "s后重发");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to the superclass, so it shows a prompt instead of leaving; other
        // keys go through as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMsg("请您登录");
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    //绑定手机监听
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 44:
                // Only a RESULT_OK result with extras completes the WeChat login; any other result
                // leaves the user on this screen.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null){
                        String phone = bundle.getString("phone");
                        // wxUserModel was set before BindPhoneNunActivity started; only its phone
                        // is filled in here from the returned extra.
                        wxUserModel.setNew_user_phone(phone);
                        //存储用户详细信息到sp
                        PreferenceUtils.putString(LoginActivity.this, "NewUserModel", new Gson().toJson(wxUserModel));
                        CloudLessonMessageLoop.getInstance().setUserModel(wxUserModel);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    //广播获取微信code,通过code获取用户信息
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the WX_LOGIN action is handled, and its wxCode extra is exchanged for the user
            // through loginByWXUserInfo.
            if (intent != null) {
                if (intent.getAction().equals("WX_LOGIN")) {
                    String code = intent.getStringExtra("wxCode");
                    loginByWXUserInfo(code);
                }
            }
        }
    };

}
