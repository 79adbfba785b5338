package home.thuis.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import home.thuis.stub.Device;
import home.thuis.stub.HomeServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server and device for one test, and drives the app as a person would. */
final class Host {
    static HomeServer server;
    static Application app;
    static File media;
    static Path data;

    static Application start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("server");
        server = HomeServer.start(0, data, "owner", "secret");
        media = Files.createTempDirectory("media").toFile();
        Device.prepare(app, server, media);
        DirectBackup.clear();
        return app;
    }

    /** The person signs in on the server's page; Robolectric's WebView shows no page, so the form's post goes here. */
    static String signIn() throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/api/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream output = login.getOutputStream()) { output.write("user=owner&password=secret".getBytes(StandardCharsets.UTF_8)); }
        assertTrue(login.getResponseCode() == 200);
        CookieManager.getInstance().setCookie(server.url(), login.getHeaderField("Set-Cookie"));
        return login.getHeaderField("Set-Cookie");
    }

    /** Opens the app, signs in and presses Connect. */
    static MainActivity connect() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn();
        ((TextView) activity.findViewById(R.id.server)).setText(server.url());
        activity.findViewById(R.id.connect).performClick();
        await(() -> Settings.connected(app));
        return activity;
    }

    /** Turns backup on for the given types through the server, as the screen's checkboxes do. */
    static void policy(boolean enabled, String... types) throws Exception {
        JSONObject include = new JSONObject();
        for (String type : types) include.put(type, true);
        Settings.set(app, "policy", Api.request(app, "/api/backup/policy", "PATCH", new JSONObject().put("enabled", enabled).put("include", include), true).getJSONObject("policy").toString());
    }

    static byte[] media(String folder, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        File file = new File(media, folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** The server's library, name to bytes, read with the device's token. */
    static Map<String, byte[]> library() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        JSONArray items = new JSONObject(new String(get("/api/library"), StandardCharsets.UTF_8)).getJSONArray("items");
        for (int index = 0; index < items.length(); index++)
            files.put(items.getJSONObject(index).getString("name"), get("/api/media/" + items.getJSONObject(index).getString("id") + "/file"));
        return files;
    }

    private static byte[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + Settings.token(app));
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return output.toByteArray();
        }
    }

    /** Runs the screen's thread until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
