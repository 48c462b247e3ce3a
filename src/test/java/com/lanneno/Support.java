package com.lanneno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanneno.backend.Backend;
import com.lanneno.myitems.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Shared by the tests: the backend stand-in, the other device's requests, taps and waiting. */
final class Support {

    private Support() {
    }

    /** Starts the backend stand-in at the app's configured address, once for the whole run. */
    static void backend() throws IOException {
        try {
            Backend.start(Backend.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    /** A GET to the backend, as another device would send it. */
    static JSONObject call(String path) throws Exception {
        return new JSONObject(new String(fetch(path, null), StandardCharsets.UTF_8));
    }

    /** A GET, or a POST of the form body where one is given. */
    static byte[] fetch(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.VAR_HTTP + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Registers a user with a unique username (prefix + suffix) and returns its JSON. */
    static JSONObject register(String fname, String prefix, String token) throws Exception {
        String uname = prefix + UUID.randomUUID().toString().substring(0, 8);
        return new JSONObject(new String(fetch("api/register?type=1&f_name=" + enc(fname) + "&l_name=Doe&email=a%40b.io"
                + "&puk=null&username=" + uname, "password=pw&token=" + token), StandardCharsets.UTF_8))
                .getJSONArray("data").getJSONObject(0);
    }

    /** Registers a user on this device and keeps it as logged in. */
    static JSONObject loggedIn(String fname) throws Exception {
        JSONObject me = register(fname, "me", FirebaseInstanceId.getInstance().getToken());
        Utils.saveUserData(Ghostbox.getContext(), me);
        return me;
    }

    /** Plays the push service: hands this device's kept pushes to the app's relay. */
    static void deliverPushes() throws Exception {
        JSONArray kept = call("api/pushes?token=" + FirebaseInstanceId.getInstance().getToken()).getJSONArray("data");
        PushRelayService relay = Robolectric.setupService(PushRelayService.class);
        for (int i = 0; i < kept.length(); i++) {
            relay.onMessageReceived(new RemoteMessage(
                    Collections.singletonMap("type", kept.getJSONObject(i).getString("type"))));
        }
        idle(0);
    }

    /** The text of the TextView with this id under parent. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger down and up on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Lets the main looper and its clock run on until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** waitFor, for a condition that asks the backend. */
    static void waitForServer(Callable<Boolean> condition) throws InterruptedException {
        waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Lets the app run for this long, in real time as well as on its clock. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
