package home.thuis.app;

import android.app.Application;
import android.widget.TextView;

import home.thuis.stub.Device;
import home.thuis.stub.HomeServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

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

    static String signIn() throws Exception { return Device.signIn(server, "owner", "secret"); }

    /** Opens the app, signs in and presses Connect. */
    static MainActivity connect() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn();
        ((TextView) activity.findViewById(R.id.server)).setText(server.url());
        activity.findViewById(R.id.connect).performClick();
        Device.await(() -> ((TextView) activity.findViewById(R.id.status)).getText().toString().startsWith("This phone is connected."));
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
}
