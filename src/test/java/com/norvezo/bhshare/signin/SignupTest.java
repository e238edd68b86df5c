/*
 * Drives the sign-up screen under Robolectric, started through AppHost.start, which binds the MQTT
 * service, mounts external storage and brings the activity up to the resumed state. The first test
 * enters valid values, clicks sign-up and checks the toast, what lands in the "SignDates"
 * preferences, and that login is opened while sign-up finishes. The second test makes three bad
 * attempts on the same screen, checks that none of them saves or navigates, then follows the login
 * link. Both tests use fill, which sets all four fields before each click.
 */
package com.norvezo.bhshare.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.LoginActivity;
import com.norvezo.bhshare.main.activity.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-up saves the new account locally (the password as a salted hash) and goes back to login; its field checks. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Test
    public void signupSavesAndOpensLogin() throws Exception {
        SignupActivity s = (SignupActivity) AppHost.start(SignupActivity.class, new Intent());
        fill(s, "小张", "13612345678", "pw123", "pw123");
        s.findViewById(R.id.btn_signup).performClick();
        assertEquals("创建用户成功，自动跳转至登录界面", ShadowToast.getTextOfLatestToast());
        SharedPreferences p = s.getSharedPreferences("SignDates", Context.MODE_PRIVATE);
        assertEquals("小张", p.getString("mLoginNameString", null));
        assertEquals("13612345678", p.getString("mPhoneNumString", null));
        // The stored salt is read back and PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit
        // key is rerun on "pw123". The hash check below therefore fails if the activity changes
        // the algorithm, iteration count, key length or Base64 flags.
        byte[] salt = Base64.decode(p.getString("mPassWordSalt", ""), Base64.NO_WRAP);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec("pw123".toCharArray(), salt, 10000, 256)).getEncoded();
        assertEquals(16, salt.length);
        assertEquals(Base64.encodeToString(hash, Base64.NO_WRAP), p.getString("mPassWordString", null));
        assertEquals(LoginActivity.class.getName(), TestSteps.started().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void signupFieldChecksAndLoginLink() {
        SignupActivity s = (SignupActivity) AppHost.start(SignupActivity.class, new Intent());
        // An empty second password must be refused without any toast. This case comes first
        // because getLatestToast would still return an earlier toast from this test.
        fill(s, "小张", "13612345678", "pw123", "");
        s.findViewById(R.id.btn_signup).performClick();
        assertNull(ShadowToast.getLatestToast());
        // Ten digits, one fewer than the number accepted in the first test, must fail the phone
        // format check.
        fill(s, "小张", "1361234567", "pw123", "pw123");
        s.findViewById(R.id.btn_signup).performClick();
        assertEquals("请输入正确的手机格式", ShadowToast.getTextOfLatestToast());
        fill(s, "小张", "13612345678", "pw123", "pw124");
        s.findViewById(R.id.btn_signup).performClick();
        assertEquals("请保证两次密码一致", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts saved the phone number or started an activity, and
        // the screen stays open.
        assertFalse(s.getSharedPreferences("SignDates", Context.MODE_PRIVATE).contains("mPhoneNumString"));
        assertNull(TestSteps.started());
        assertFalse(s.isFinishing());

        // The login link opens login and finishes sign-up, with no field checks involved.
        s.findViewById(R.id.link_login).performClick();
        assertEquals(LoginActivity.class.getName(), TestSteps.started().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    /**
     * All four fields are set on every call, so text from an earlier attempt never carries over
     * into the next one.
     */
    private static void fill(SignupActivity s, String name, String phone, String pw, String pw2) {
        ((EditText) s.findViewById(R.id.input_name)).setText(name);
        ((EditText) s.findViewById(R.id.input_mobile)).setText(phone);
        ((EditText) s.findViewById(R.id.input_password)).setText(pw);
        ((EditText) s.findViewById(R.id.input_reEnterPassword)).setText(pw2);
    }
}
