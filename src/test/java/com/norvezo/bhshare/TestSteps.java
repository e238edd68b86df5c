/*
 * Static helpers for Robolectric tests that use the real network and a local MQTT broker. A
 * signed-in user is seeded through the same preferences file the app reads. Asynchronous work is
 * awaited by alternately idling the main looper and sleeping in real time. Started activities are
 * read from the application's shadow, and broker messages are sent by running an external
 * publisher process. until is the building block: run waits through it, so both fail the test when
 * their time runs out.
 */
package com.norvezo.bhshare;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.norvezo.bhshare.main.model.bean.UserModel;
import com.norvezo.bhshare.utils.PreferenceUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: a signed-in user, the main looper run until something holds, the teacher's notices. */
public final class TestSteps {

    private TestSteps() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the user as LoginActivity does after a successful sign-in (seed user 10001 by default). */
    public static UserModel signIn(String id, String phone, String name) {
        UserModel user = new UserModel();
        user.setNew_user_id(id);
        user.setNew_user_phone(phone);
        user.setNew_user_name(name);
        // Stored through PreferenceUtils, so the JSON lands in the same private preferences file
        // that the app's getString calls read.
        PreferenceUtils.putString(app(), "NewUserModel", new Gson().toJson(user));
        return user;
    }

    /** Runs the main looper (and real time, for the network) until the condition holds; fails after the time. */
    public static void until(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // Checked only while the condition is false, so a condition that already holds returns
            // at once, even with zero time allowed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling the shadow looper delivers main-thread posts, such as OkHttpUtils results.
            // The real sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the main looper for this long. */
    public static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // One second of slack over the wait, so the timeout assertion cannot fire before the end
        // time is reached.
        until("time", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    /** Robolectric gives each test its own storage folder, but FileProvider keeps the roots it first saw. */
    public static void forgetFileRoots() throws Exception {
        // Reflection on FileProvider's private static cache. Clearing it makes the next
        // getUriForFile read the roots of the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The name and size of the file a content Uri the app handed on serves, asked of its provider. */
    public static String served(Uri uri) {
        // Answered by the app's FileProvider, which reports the display name and byte-size columns
        // for the Uri.
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    /** The next activity the app started, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities the app started so far. */
    public static void drainStarted() {
        // getNextStartedActivity removes what it returns, so polling until null empties the queue.
        while (started() != null) {
        }
    }

    /** Publishes on the broker as the teacher's app would. */
    public static void publish(String topic, String payload) throws Exception {
        // inheritIO sends the publisher's output to the test log. QoS 1 asks the broker to
        // acknowledge the message.
        Process p = new ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", "1883", "-q", "1", "-t", topic, "-m", payload)
                .inheritIO().start();
        // A false waitFor short-circuits past exitValue, which would throw while the process is
        // still running.
        assertTrue("mosquitto_pub failed", p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0);
    }
}
