package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;

public class SignupActivity extends BaseActivity {

    private TextView mToLoginTv;
    private Button   mSignUpBt;

    private EditText mLoginNameEt;
    private EditText mPhoneNumEt;
    private EditText mPassWordEt;
    private EditText mReEnterPassWordEt;

    @Override protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initView();
        myOnClick();

    }

    @Override protected int getLayout() {
        return R.layout.activity_signup;
    }

    @Override protected void initEvent() {

    }

    /**
     * 获取控件实例
     */
    private void initView() {
        mSignUpBt=(Button)findViewById(R.id.btn_signup);
        mToLoginTv=(TextView)findViewById(R.id.link_login);

        mLoginNameEt=(EditText)findViewById(R.id.input_name);
        mPhoneNumEt=(EditText)findViewById(R.id.input_mobile);
        mPassWordEt=(EditText)findViewById(R.id.input_password);
        mReEnterPassWordEt=(EditText)findViewById(R.id.input_reEnterPassword);

    }

    /**
     * 设置点击监听
     */
    private void myOnClick() {
        mSignUpBt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(
                    View v) {
                String loginNameString=mLoginNameEt.getText().toString().trim();
                String phoneNumString=mPhoneNumEt.getText().toString().trim();
                String passWordString=mPassWordEt.getText().toString().trim();
                String reEnterPassWordString=mReEnterPassWordEt.getText().toString().trim();
                if (loginNameString.length() > 0 && phoneNumString.length() > 0 && passWordString.length() > 0 && reEnterPassWordString.length() > 0) {

                    if (phoneNumString.length() != 11) {
                        showMsg("请输入正确的手机格式");
                    } else if (!passWordString.equals(reEnterPassWordString)) {
                        showMsg("请保证两次密码一致");
                    } else {
                        SharedPreferences.Editor editor = getSharedPreferences("SignDates",MODE_PRIVATE).edit();
                        editor.putString("mLoginNameString", loginNameString);
                        editor.putString("mPhoneNumString", phoneNumString);
                        editor.putString("mPassWordString", passWordString);
                        editor.apply();
                        showMsg("创建用户成功，自动跳转至登录界面");
                        Intent intent=new Intent(appContext,LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

        mToLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(
                    View v) {
               Intent intent=new Intent(appContext,LoginActivity.class);
               startActivity(intent);
               finish();
            }
        });

    }
}
