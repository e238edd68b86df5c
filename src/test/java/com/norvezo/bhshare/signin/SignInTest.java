/*
 * Tests LoginActivity, reached the way a user reaches it, through LaunchTest.launch() with no
 * stored user. Phone sign-in reads the SMS code back from the server log. WeChat sign-in builds
 * WXEntryActivity with the extras the SDK delivers. On success the user is stored as JSON under
 * NewUserModel in preferences and set on CloudLessonMessageLoop. On refusal the preference stays
 * empty, which the tests check by reading it with an empty default.
 */
package com.norvezo.bhshare.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.BindPhoneNunActivity;
import com.norvezo.bhshare.main.activity.LoginActivity;
import com.norvezo.bhshare.main.model.bean.UserModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone sign-in and WeChat sign-in from the login screen the launcher opens, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * This phone must belong to user 10002, as the stored-user assertions expect.
     */
    private static final String PHONE = "13800000002"; // seed user 10002

    @Test
    public void phoneSignInStoresTheUser() throws Exception {
        LoginActivity login = openLogin();
        Button get = login.findViewById(R.id.get_captcha_button);
        Button ok = login.findViewById(R.id.login_button);
        type(login, R.id.phone_number_edit_text, PHONE);
        get.performClick();
        TestSteps.until("code sent", 15000, () -> "验证码发送成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Once sent, the button shows a seconds countdown and stays disabled.
        assertTrue(get.getText().toString(), get.getText().toString().matches("\\d+s后重发") && !get.isEnabled());
        // Moves the main looper 61 seconds ahead so the countdown finishes without the test
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals("获取", get.getText().toString());
        assertTrue(get.isEnabled());

        type(login, R.id.captcha_edit_text, smsCode(PHONE));
        assertTrue(ok.isEnabled());
        ok.performClick();
        TestSteps.until("signed in", 15000, login::isFinishing);
        // The stored value is JSON parsed back with Gson. The user must be stored by the time the
        // activity finishes.
        UserModel stored = new Gson().fromJson(PreferenceUtils.getString(login, "NewUserModel", ""), UserModel.class);
        assertEquals("10002", stored.getNew_user_id());
        assertEquals(PHONE, stored.getNew_user_phone());
        assertEquals("10002", CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());
    }

    @Test
    public void phoneSignInRules() throws Exception {
        LoginActivity login = openLogin();
        Button get = login.findViewById(R.id.get_captcha_button);
        Button ok = login.findViewById(R.id.login_button);
        assertFalse(get.isEnabled());
        // performClick calls the click listener even on a disabled button, so the empty-phone
        // message still appears.
        get.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // A 10-digit phone keeps both buttons disabled. With 11 digits the code button turns on,
        // but a 5-digit code keeps login off until it has 6.
        type(login, R.id.phone_number_edit_text, "1380000000");
        type(login, R.id.captcha_edit_text, "123456");
        assertFalse(get.isEnabled());
        assertFalse(ok.isEnabled());
        type(login, R.id.phone_number_edit_text, "13800000009");
        type(login, R.id.captcha_edit_text, "12345");
        assertTrue(get.isEnabled());
        assertFalse(ok.isEnabled());

        // a code the server never sent is refused with its message; nothing is stored
        type(login, R.id.captcha_edit_text, "000000");
        assertTrue(ok.isEnabled());
        ok.performClick();
        TestSteps.until("refusal", 15000, () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", PreferenceUtils.getString(login, "NewUserModel", ""));
    }

    @Test
    public void weChatSignInBindsPhoneAndStoresTheUser() throws Exception {
        LoginActivity login = openLogin();
        // lastReq is a static field on the SDK's API class. Clearing it first means the request
        // read below must come from this click.
        Field sent = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory$WXApi").getDeclaredField("lastReq");
        sent.setAccessible(true);
        sent.set(null, null);
        login.findViewById(R.id.wx_login_img).performClick();
        SendAuth.Req req = (SendAuth.Req) sent.get(null);
        assertEquals("snsapi_userinfo", req.scope);
        // what WeChat sends back to <package>.wxapi.WXEntryActivity after the user agreed
        WXEntryActivity entry = wxResponse(0, "wx-" + System.nanoTime());
        assertTrue(entry.isFinishing());

        // A one-element array lets the polling lambda store the intent it found, since captured
        // locals must be effectively final.
        Intent[] bind = new Intent[1];
        TestSteps.until("bind phone screen", 15000, () -> (bind[0] = TestSteps.started()) != null);
        assertEquals(BindPhoneNunActivity.class.getName(), bind[0].getComponent().getClassName());
        String userId = bind[0].getStringExtra("userId");
        BindPhoneNunActivity b = Robolectric.buildActivity(BindPhoneNunActivity.class, bind[0]).setup().get();
        // A 10-digit phone is rejected with a message and the bind screen stays open.
        type(b, R.id.bind_phone_edit_text, "1370000000");
        b.findViewById(R.id.bind_phone_button).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        type(b, R.id.bind_phone_edit_text, "13700000001");
        b.findViewById(R.id.bind_phone_button).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());

        // The bind screen's result is delivered to the login screen by hand, with the intent that
        // started it as the request, and this completes the sign-in.
        shadowOf(login).receiveResult(bind[0], shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertTrue(login.isFinishing());
        UserModel stored = new Gson().fromJson(PreferenceUtils.getString(login, "NewUserModel", ""), UserModel.class);
        assertEquals(userId, stored.getNew_user_id());
        assertEquals("13700000001", stored.getNew_user_phone());
        assertEquals(userId, CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());
    }

    @Test
    public void weChatSignInOfAStudentWithAPhoneStoresThemAndCloses() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.wx_login_img).performClick();
        // This code signs in a seed student who already has a phone, so no bind screen is started,
        // as the last assertion confirms.
        wxResponse(0, "wx-10002");
        TestSteps.until("signed in", 15000, login::isFinishing);
        UserModel stored = new Gson().fromJson(PreferenceUtils.getString(login, "NewUserModel", ""), UserModel.class);
        assertEquals("10002 13800000002 王芳", stored.getNew_user_id() + " " + stored.getNew_user_phone() + " " + stored.getNew_user_name());
        assertEquals("10002", CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());
        assertNull(TestSteps.started());
    }

    @Test
    public void weChatCancelDenyAndNoResponseSignNobodyIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.wx_login_img).performClick();
        // An error code of -2 and one of -4 each close the entry screen and show their own
        // message.
        assertTrue(wxResponse(-2, null).isFinishing());
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        assertTrue(wxResponse(-4, null).isFinishing());
        assertEquals("用户已拒绝", ShadowToast.getTextOfLatestToast());
        // started without WeChat's response: the stand-in hands on nothing
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(TestSteps.app(), WXEntryActivity.class)).setup();
        TestSteps.run(1000);
        assertNull(TestSteps.started());
        assertFalse(login.isFinishing());
        assertEquals("", PreferenceUtils.getString(login, "NewUserModel", ""));
    }

    private static LoginActivity openLogin() throws Exception {
        // With no stored user, launching queues the intent for LoginActivity, and the activity is
        // built from that same intent.
        LaunchTest.launch();
        Intent i = TestSteps.started();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    private static WXEntryActivity wxResponse(int errCode, String code) {
        // Extra keys as the SDK reads them. Error code 0 means the user agreed, and code is the
        // auth token the app goes on to exchange.
        Intent i = new Intent(TestSteps.app(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_sendauth_resp_token", code)
                .putExtra("_wxapi_sendauth_resp_state", "wx_login_duzun");
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }

    /**
     * setText fires the field's text watchers, which is what switches the buttons on and off in
     * these tests.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The code the SMS stand-in printed for this phone (the last one). */
    private static String smsCode(String phone) throws Exception {
        // Reads the whole server log on each call.
        List<String> lines = Files.readAllLines(Paths.get("/tmp/bhshare-standins/server.log"), StandardCharsets.UTF_8);
        String code = null;
        Matcher m;
        // Keeps the last match, so after a resend the newest code wins. Returns null if this phone
        // never got a code.
        for (String l : lines) {
            if ((m = Pattern.compile("SMS code for " + phone + ": (\\d{6})").matcher(l)).find()) {
                code = m.group(1);
            }
        }
        return code;
    }
}
