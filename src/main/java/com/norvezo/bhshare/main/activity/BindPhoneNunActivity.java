/*
 * Collects a phone number. The button trims the input, accepts it only as exactly eleven digits
 * and returns it to the caller; anything else shows a toast and leaves the screen open.
 */
package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;

/**
 * 微信登录后绑定手机号：返回 RESULT_OK 和 extra "phone"
 */
public class BindPhoneNunActivity extends BaseActivity {

    private EditText phoneEdit;

    @Override
    protected int getLayout() {
        return R.layout.activity_bind_phone_nun;
    }

    @Override
    protected void initEvent() {
        phoneEdit = (EditText) findViewById(R.id.bind_phone_edit_text);
        Button confirm = (Button) findViewById(R.id.bind_phone_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                // matches needs the whole string to be digits, so ten digits, twelve digits, or an
                // embedded space or dash are all rejected.
                if (!phone.matches("\\d{11}")) {
                    showMsg("请输入正确的手机号");
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("phone", phone));
                finish();
            }
        });
    }
}
