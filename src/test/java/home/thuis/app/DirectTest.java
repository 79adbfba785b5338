/*
 * Tests backup and library reads after the server's HTTP address stops answering. Each test first
 * runs a BackupEngine pass, which saves the direct connection settings, and then stops the
 * server's HTTP side. It then exercises the direct path: a second backup pass, WebView requests
 * through the activity's interceptor, and failure handling for a network change and a refused
 * client token. DirectBackup state is cleared and the server stopped after each test.
 */
package home.thuis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import home.thuis.stub.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectTest {
    private Context app;
    private MainActivity activity;

    /** A first pass over HTTP stores the server's direct settings; then its address stops answering. */
    @Before public void start() throws Exception {
        app = Host.start();
        activity = Host.connect();
        Host.policy(true, "image", "audio");
    }

    @After public void stop() { DirectBackup.clear(); Host.server.stop(); }

    /**
     * fail() throws an AssertionError, which the Exception catch does not catch, so a status
     * request that succeeds fails the test.
     */
    private static String statusFailure() {
        try { Api.request(Host.app, "/api/backup/status", "GET", null, true); fail(); return null; }
        catch (Exception error) { return error.getMessage(); }
    }

    @Test public void backupGoesThroughTheDataChannelWhenTheAddressIsUnreachable() throws Exception {
        new BackupEngine(app, new AtomicBoolean()).run();
        Host.server.stopHttp();
        Set<String> sent = new HashSet<>();
        // ISO-8859-1 maps each byte to one character, so file contents compare as strings in a set
        // whatever their stored names or order.
        sent.add(new String(Host.media("images", "cat.jpg", 700_000), "ISO-8859-1"));
        sent.add(new String(Host.media("audio", "note.m4a", 5_000), "ISO-8859-1"));
        new BackupEngine(app, new AtomicBoolean()).run();
        Set<String> stored = new HashSet<>();
        // Every file in the server's library folder must match one sent file, and the sets must be
        // equal.
        for (File file : Host.data.resolve("library").toFile().listFiles()) stored.add(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        assertEquals(sent, stored);
        assertEquals("idle", BackupProgress.read(app).optString("state"));
        assertTrue(Settings.get(app, "directState", "").startsWith("Connected directly"));
    }

    @Test public void libraryIsReadOverTheDataChannel() throws Exception {
        byte[] photo = Host.media("images", "dog.jpg", 20_000);
        new BackupEngine(app, new AtomicBoolean()).run();
        Host.server.stopHttp();
        WebView web = activity.findViewById(R.id.web);
        // The request goes to the saved server's origin, so the interceptor handles it although
        // HTTP is down.
        WebResourceResponse list = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, MainActivityTest.request(Host.server.url() + "/api/library", "GET", null));
        assertEquals(200, list.getStatusCode());
        String id = new JSONObject(new String(MainActivityTest.body(list), "UTF-8")).getJSONArray("items").getJSONObject(0).getString("id");
        // The range 100-199 is inclusive, 100 bytes, matching copyOfRange(100, 200).
        WebResourceResponse range = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, MainActivityTest.request(Host.server.url() + "/api/media/" + id + "/file", "GET", "bytes=100-199"));
        assertEquals(206, range.getStatusCode());
        assertArrayEquals(java.util.Arrays.copyOfRange(photo, 100, 200), MainActivityTest.body(range));
    }

    @Test public void networkChangeAndRefusedIntroductionWait() throws Exception {
        new BackupEngine(app, new AtomicBoolean()).run();
        Host.server.stopHttp();
        // A network change while connecting fails the request at once, with no back-off.
        CompletableFuture<String> inFlight = CompletableFuture.supplyAsync(DirectTest::statusFailure);
        Thread.sleep(1000);
        Device.network(app, false);
        DirectBackup.networkChanged(app);
        assertEquals("Reconnecting on your current network. Saved uploads will resume.", inFlight.get());
        // A failure caused by a network change counts no back-off failure.
        assertEquals("0", Settings.get(app, "directRetryFailures", ""));
        assertTrue(DirectBackup.recentlyChangedNetwork());
        // An introduction service that refuses the phone starts the back-off.
        Device.network(app, true);
        JSONObject direct = new JSONObject(Settings.get(app, "directConnection", "{}"));
        // A 43-character client token of repeated A is one the introduction service refuses.
        Settings.set(app, "directConnection", direct.put("clientToken", "A".repeat(43)).toString());
        assertTrue(statusFailure().startsWith("Waiting to reconnect. MV Home will retry automatically after"));
        // One refusal sets the failure count to 1 and a retry time in the future.
        assertEquals("1", Settings.get(app, "directRetryFailures", ""));
        assertTrue(Long.parseLong(Settings.get(app, "directRetryUntil", "0")) > System.currentTimeMillis());
        // While waiting, a further request fails at once with the stored direct state as its
        // message.
        assertEquals(Settings.get(app, "directState", ""), statusFailure());
    }
}
