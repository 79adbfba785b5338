package home.thuis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import home.thuis.stub.Device;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before public void start() throws Exception { app = Host.start(); }
    @After public void stop() { Host.server.stop(); }

    private static String status(MainActivity activity) { return ((TextView) activity.findViewById(R.id.status)).getText().toString(); }
    private static WebView web(MainActivity activity) { return activity.findViewById(R.id.web); }

    static WebResourceRequest request(String url, String method, String range) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range); }
        };
    }

    static byte[] body(WebResourceResponse response) throws Exception {
        try (InputStream input = response.getData()) { return input.readAllBytes(); }
    }

    @Test public void connectSignsInThenPairs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView server = activity.findViewById(R.id.server);
        server.setText(Host.server.url() + "/library");
        activity.findViewById(R.id.connect).performClick();
        assertEquals("Enter your home server address without an extra path.", status(activity));
        server.setText("http://example.com");
        activity.findViewById(R.id.connect).performClick();
        assertEquals("Use HTTPS for a server outside your private network.", status(activity));
        server.setText(Host.server.url());
        activity.findViewById(R.id.connect).performClick();
        Device.await(() -> status(activity).equals("Sign in to your library first."));
        assertEquals(Host.server.url() + "/", shadowOf(web(activity)).getLastLoadedUrl());
        Host.signIn();
        activity.findViewById(R.id.connect).performClick();
        Device.await(() -> status(activity).startsWith("This phone is connected.\nBackup paused"));
        assertTrue(Settings.connected(app));
        assertTrue(Settings.get(app, "deviceId", "").matches("[a-f0-9]{32}"));
        assertEquals(false, Settings.policy(app).getBoolean("enabled"));
        assertEquals(Host.server.url(), Settings.get(app, "server", ""));
    }

    @Test public void checkboxesAskForPermissionAndSendThePolicy() throws Exception {
        MainActivity activity = Host.connect();
        shadowOf(Host.app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ((CheckBox) activity.findViewById(R.id.photos)).setChecked(true);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Device.await(() -> Settings.policy(app).optJSONObject("include").optBoolean("image"));
        ((CheckBox) activity.findViewById(R.id.automatic)).setChecked(true);
        Device.await(() -> Settings.policy(app).optBoolean("enabled"));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(1001));
        ((CheckBox) activity.findViewById(R.id.automatic)).setChecked(false);
        Device.await(() -> !Settings.policy(app).optBoolean("enabled"));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        assertTrue(status(activity).startsWith("Backup paused"));
    }

    @Test public void backUpNowStartsTheServiceOrSchedulesTheJob() throws Exception {
        MainActivity activity = Host.connect();
        Host.policy(true, "image");
        activity.findViewById(R.id.backup_now).performClick();
        assertEquals(BackupTransferService.class.getName(), shadowOf(Host.app).getNextStartedService().getComponent().getClassName());
        // On mobile data without permission for it the service can't start, so the one-shot job waits for Wi-Fi.
        Device.network(app, false);
        activity.findViewById(R.id.backup_now).performClick();
        assertNull(shadowOf(Host.app).getNextStartedService());
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1002));
    }

    @Test public void libraryOpensThroughTheAppsTransport() throws Exception {
        MainActivity activity = Host.connect();
        byte[] photo = Host.media("images", "tree.jpg", 300_000);
        Host.policy(true, "image");
        new BackupEngine(app, new java.util.concurrent.atomic.AtomicBoolean()).run();
        activity.findViewById(R.id.library).performClick();
        // The backup pass stored the server's home-network address, which proved itself, so the library opens there.
        String origin = Settings.get(app, "localServer", "");
        Device.await(() -> (origin + "/").equals(shadowOf(web(activity)).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(origin).contains("sid="));
        WebView web = web(activity);
        WebResourceResponse list = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(origin + "/api/library", "GET", null));
        assertEquals(200, list.getStatusCode());
        String id = new JSONObject(new String(body(list), StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(0).getString("id");
        // A range across the 256 KiB step is served in follow-up requests.
        WebResourceResponse range = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(origin + "/api/media/" + id + "/file", "GET", "bytes=1000-"));
        assertEquals(206, range.getStatusCode());
        assertEquals("bytes 1000-299999/300000", range.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(photo, 1000, 300_000), body(range));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://example.com/api/library", "GET", null)));
        Host.server.stopHttp();
        Settings.set(app, "directConnection", "{}");
        assertEquals(503, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(origin + "/api/library", "GET", null)).getStatusCode());
    }

    @Test public void inviteSharesTheAppAndConnectionFile() throws Exception {
        MainActivity activity = Host.connect();
        activity.findViewById(R.id.invite).performClick();
        Device.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://home.thuis.app.share/app/MV-Home-Android.apk", files.get(0).toString());
        JSONObject invitation;
        try (InputStream input = app.getContentResolver().openInputStream(files.get(1))) { invitation = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
        assertEquals("mv-home-invitation", invitation.getString("format"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(invitation.getString("webUrl")));
        try { app.getContentResolver().openOutputStream(files.get(1)); fail(); } catch (FileNotFoundException expected) {}
        // The recipient picks the connection file with "Open an invitation".
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.open_invitation).performClick();
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        screen.pause();
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(files.get(1)));
        screen.resume();
        assertEquals(Host.server.url(), ((TextView) screen.get().findViewById(R.id.server)).getText().toString());
        assertEquals(invitation.getString("webUrl"), shadowOf(web(screen.get())).getLastLoadedUrl());
        assertEquals("Create your account on this page, then press Connect.", status(screen.get()));
    }

    @Test public void invitationLinkOpensTheServersAccountPage() throws Exception {
        JSONObject invitation = Api.createInvitation(app, Host.server.url(), Host.signIn());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, link(invitation)).setup();
        MainActivity activity = screen.get();
        assertEquals(Host.server.url(), ((TextView) activity.findViewById(R.id.server)).getText().toString());
        assertEquals(invitation.getString("webUrl"), shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("Create your account on this page, then press Connect.", status(activity));
        screen.newIntent(link(invitation.put("expires", 1)));
        assertEquals("This invitation has expired. Ask for a new invitation.", status(activity));
    }

    static Intent link(JSONObject invitation) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mvhome://invite?data=" + Base64.encodeToString(invitation.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
    }

    @Test public void statusShowsProgress() throws Exception {
        MainActivity activity = Host.connect();
        Host.policy(true, "image");
        BackupProgress.begin(app, 5);
        BackupProgress.inventory(app, 12, true);
        BackupProgress.state(app, "idle", "Your chosen files are backed up.");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Up to date · 5 backed up · 12 left\nYour chosen files are backed up.", status(again));
    }
}
