/*
 * Registers a local account. It reads four text fields, checks that all are filled, that the phone
 * number has exactly 11 characters and that both password entries match. It then stores the name,
 * phone number, a random salt and a PBKDF2 hash of the password in the private "SignDates"
 * preferences and moves to LoginActivity. The login link goes to LoginActivity without saving
 * anything. initView must look up the views before myOnClick attaches listeners, and onCreate
 * keeps that order.
 */
package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
                // All four values are trimmed, so input made only of spaces counts as empty.
                // Leading and trailing spaces in a password are also dropped before comparing and
                // hashing.
                String loginNameString=mLoginNameEt.getText().toString().trim();
                String phoneNumString=mPhoneNumEt.getText().toString().trim();
                String passWordString=mPassWordEt.getText().toString().trim();
                String reEnterPassWordString=mReEnterPassWordEt.getText().toString().trim();
                // If any field is empty, the click does nothing and shows no message.
                if (loginNameString.length() > 0 && phoneNumString.length() > 0 && passWordString.length() > 0 && reEnterPassWordString.length() > 0) {

                    // Only the length is checked, so any 11 characters pass; 10 or 12 characters
                    // show the format message.
                    if (phoneNumString.length() != 11) {
                        showMsg("请输入正确的手机格式");
                    } else if (!passWordString.equals(reEnterPassWordString)) {
                        showMsg("请保证两次密码一致");
                    } else {
                        // Only a salted PBKDF2 hash of the password is kept.
                        byte[] salt = new byte[16];
                        new SecureRandom().nextBytes(salt);
                        String passWordHash;
                        try {
                            // 10000 iterations with a 256-bit key length give 32 bytes, which
                            // Base64 without line breaks turns into a 44-character string. A
                            // GeneralSecurityException is rethrown unchecked.
                            passWordHash = Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                                    .generateSecret(new PBEKeySpec(passWordString.toCharArray(), salt, 10000, 256)).getEncoded(), Base64.NO_WRAP);
                        } catch (GeneralSecurityException e) {
                            throw new IllegalStateException(e);
                        }
                        SharedPreferences.Editor editor = getSharedPreferences("SignDates",MODE_PRIVATE).edit();
                        editor.putString("mLoginNameString", loginNameString);
                        editor.putString("mPhoneNumString", phoneNumString);
                        // The 16-byte salt is stored next to the hash as 24 Base64 characters,
                        // because the same salt is needed to recompute the hash from a later
                        // password entry.
                        editor.putString("mPassWordSalt", Base64.encodeToString(salt, Base64.NO_WRAP));
                        editor.putString("mPassWordString", passWordHash);
                        // apply returns at once and writes in the background, so LoginActivity may
                        // start before the data reaches disk, though the in-memory preferences
                        // already hold it.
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
