package com.dorbetor.megafleet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the tests share. Robolectric only records the services the app starts: the host runs them
 * here, as Android would (one instance per class until it stops itself), while the main looper
 * runs. Users are made on the stand-in server, which lives for the whole test run.
 */
public final class Host {
    /**
     * Seeded from the clock so that a new run against the same long-lived server starts from new
     * names. The seed is below 100000: at 1234567891234 ms it is 91234, so the first name is
     * "pal91235".
     */
    private static final AtomicInteger COUNTER = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
    /**
     * One controller per service class. It is cleared in reset.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Rises with every start, so each startCommand gets a new id.
     */
    private static int startId_;

    private Host() {
    }

    /** Call first in each test: Robolectric keeps static state between tests of one sandbox. */
    public static void reset() throws Exception {
        // Controllers left from an earlier test belong to that test's application.
        SERVICES.clear();
        // Screens of earlier tests keep their threads (a map's camera timer, a chat's history poll),
        // which still ask for these singletons: each is replaced at once, here on the main thread,
        // and never left empty for such a thread to make one with its own dead context.
        for (Class<?> singleton : new Class<?>[]{LocationReportingManager.class, AuthorizedUserManager.class, PinManager.class}) {
            // Each singleton needs a constructor taking a Context, or the test fails here.
            java.lang.reflect.Constructor<?> make = singleton.getDeclaredConstructor(Context.class);
            make.setAccessible(true);
            staticField(singleton, "instance_").set(null, make.newInstance(app()));
        }
        // These two are only cleared, not made afresh like the three above.
        staticField(PinNotificationManager.class, "instance_").set(null, null);
        staticField(ErrorDialogsManager.class, "instance_").set(null, null);
        // The support library's local broadcasts are one per process too: a fresh one, so that the
        // receivers of earlier tests' screens hear nothing of this test.
        staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
        // Content observers that such threads registered since Robolectric's own reset go too: their
        // handlers may run on threads that died with the earlier test's app.
        ((java.util.Collection<?>) staticField(ShadowContentResolver.class, "contentObservers").get(null)).clear();
        // Robolectric records every content change in one unsynchronized ArrayList, which the
        // app's worker threads add to at once: with room enough it never grows (and fails) under them.
        ((ArrayList<?>) staticField(ShadowContentResolver.class, "notifiedUris").get(null)).ensureCapacity(1 << 20);
    }

    /**
     * Finds only fields declared on the class itself, not inherited ones, and throws if the name
     * is not there.
     */
    private static java.lang.reflect.Field staticField(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs started services and the main looper until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) {
        // The deadline is in wall-clock time, so the looper clock that later moves on does not
        // count toward the 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The condition is checked before each round, so one that already holds runs nothing.
            step();
        }
    }

    /** Host.until while the clock moves on, for loaders that reload at most once a second and polls. */
    public static void later(BooleanSupplier condition) {
        until(() -> {
            // Each check moves the main looper's clock on by 250 ms, so a reload due in one second
            // comes due after four rounds.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** One round: starts what was started, runs what the main looper holds, lets threads work. */
    public static void step() {
        Intent intent;
        // Drains every start recorded so far, including starts made while earlier ones run.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        // Then runs what the services and screens posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Gives the app's worker threads time to answer before the condition is checked again.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = SERVICES.get(type);
            // A service that stopped itself is built and created anew, so the next start does not
            // reach the stopped instance.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(type, intent).create();
                SERVICES.put(type, controller);
            }
            // Every start after the first reaches the same instance, with a new start id.
            controller.withIntent(intent).startCommand(0, ++startId_);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A name no other test has used in this run (5 to 12 letters and digits, as nicknames are). */
    public static String unique(String prefix) {
        return prefix + COUNTER.incrementAndGet();
    }

    /** Signs up a new user on the stand-in server; returns its secret token. */
    public static String signUp(String nickname, String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("NickName", nickname).put("Email", email)
                .put("Password", password).put("DeviceToken", "test").put("DeviceTypeShortCode", "1");
        // Sign-up needs no token. The token comes back in the answer.
        return new JSONObject(call("POST", "http://api-host.example/api/Users/SignUp", null, body.toString()))
                .getString("SecretToken");
    }

    /** Signs up a new user and signs it in on this device, as a finished sign-in leaves it. */
    public static String signIn(String nickname) throws Exception {
        String token = signUp(nickname, nickname + "@example.com", "secret1");
        AuthorizedUserManager.getInstance(app()).authorizeUser(token);
        return token;
    }

    /** The server's id of the user whose token this is. */
    public static String id(String token) throws Exception {
        return new JSONObject(call("GET", "http://api-host.example/api/Users/Current", token, null)).getString("Id");
    }

    /** A voice message in the chat, uploaded (multipart) as the user's app sends one; gives its id. */
    public static String voiceMessage(String token, String chatId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://api-host.example/api/Message/Create?chatId=" + chatId).openConnection();
        connection.setRequestMethod("POST");
        // The same headers as in call. The Content-Type is set by hand, so the body must use
        // boundary b0 exactly, with CRLF line ends.
        connection.setRequestProperty("X-Authorization", "test");
        connection.setRequestProperty("Authorization", token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"1.3gp\"\r\n\r\nvoice\r\n--b0--\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        // There is no status check here. An error status makes HttpURLConnection throw an
        // IOException from getInputStream.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("Id");
        }
    }

    /** Calls the stand-in server directly (as another user or device would); returns the body. */
    public static String call(String method, String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Authorization", "test");
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Checked before the body is read, so a failure names the url and status. getResponseCode
        // also sends the request.
        if (connection.getResponseCode() >= 400) {
            throw new AssertionError(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
