package com.hs.sosnow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sos_server.server.Api;

/** Starts the server replacement before any app class reads AppConfig, and shares the helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static Api server;
    private static int users = 0;

    @Before
    public void startServerAndResetProcessState() throws Exception {
        if (server == null) {
            server = Api.start(0);
            System.setProperty("sosnow.server", server.url());
        }
        // The app keeps these for its process; each test is a fresh process.
        for (String name : new String[]{"failoverListener", "callActive"}) {
            Field f = SosHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        SmartEvidenceService.isServiceRunning = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("SosNowPrefs", Context.MODE_PRIVATE);
    }

    /** The next activity started, passing over the platform's permission requests. */
    static Intent nextActivity() {
        Intent i;
        do i = shadowOf(app()).getNextStartedActivity();
        while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    /** Lets time pass on the main looper in frame-sized steps, as it does on a device. */
    static void pass(long millis) {
        for (long t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The first view of that type in the tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the action and returns what the server printed on its console that the pattern's group matches. */
    static String printedDuring(String pattern, ThrowingRunnable action) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        Matcher m = Pattern.compile(pattern).matcher(captured.toString());
        if (!m.find()) fail("not printed: " + pattern);
        return m.group(1);
    }

    /** Runs the action and returns the OTP that the server prints in place of its mail. */
    static String otpMailedDuring(ThrowingRunnable action) throws Exception {
        return printedDuring("code is (\\d{6})", action);
    }

    interface ThrowingRunnable { void run() throws Exception; }

    /** Calls the server directly, as another device would. */
    static JsonObject call(String query, String form, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "?" + query).openConnection();
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Registers, verifies and logs in a new user, and saves its session as the app does. */
    static String loggedInUser() throws Exception {
        int n = ++users;
        String email = "user" + n + "@example.com", mobile = String.valueOf(9000000000L + n);
        String otp = otpMailedDuring(() -> call("action=register", "username=User" + n + "&email=" + email + "&mobile=" + mobile + "&password=pw", null));
        call("action=verify_otp", "email=" + email + "&otp=" + otp, null);
        String token = call("action=login", "identifier=" + email + "&password=pw", null).get("auth_token").getAsString();
        prefs().edit().putString("AUTH_TOKEN", token).putLong("TOKEN_EXPIRY_MILLIS", System.currentTimeMillis() + 60_000)
                .putString("SECURITY_MASTER_PIN", "2468").apply();
        return token;
    }
}
