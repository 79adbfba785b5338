/*
 * Hosts the app's single screen: a server field, backup checkboxes, action buttons and a WebView
 * for the server's pages. onCreate wires the views and sends WebView requests for the saved server
 * or the library origin through LibraryTransport. Button handlers run network calls through
 * background(), which hands results back on the UI thread. Checkbox changes call choose() to send
 * a new policy, and refresh() redraws the boxes from the stored policy while binding stops those
 * redraws from calling choose(). Invitations from launch, new intents or the document picker go
 * through open(), whose message survives the onResume that follows through notice.
 */
package home.thuis.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The one screen: connect, choose what to back up, back up now, invite and the library. */
public final class MainActivity extends Activity {
    private EditText server;
    private TextView status;
    private CheckBox automatic, mobileData, photos, videos, audio;
    private WebView web;
    /**
     * Set on the UI thread after a browser session and read in shouldInterceptRequest, which
     * WebView calls off the UI thread; stays empty until the library is opened.
     */
    private volatile String libraryOrigin = "";
    /**
     * True while refresh() sets the checkboxes, so their listeners do not call choose().
     */
    private boolean binding;
    /** What open() showed, kept through the resume that follows it. */
    private CharSequence notice;

    /**
     * Call runs on the worker thread; Done receives its result on the UI thread.
     */
    private interface Call { JSONObject run() throws Exception; }
    private interface Done { void with(JSONObject result) throws Exception; }

    /** Below Android 13 one storage permission covers every media type. */
    private static String permission(String type) {
        // From Android 13 on, a type other than image, video or audio gets null, and has() reports
        // null as not granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE
            : type.equals("image") ? Manifest.permission.READ_MEDIA_IMAGES : type.equals("video") ? Manifest.permission.READ_MEDIA_VIDEO
            : type.equals("audio") ? Manifest.permission.READ_MEDIA_AUDIO : null;
    }

    /**
     * BackupEngine uses this to skip media types the app cannot read.
     */
    static boolean has(Context context, String type) {
        String permission = permission(type);
        return permission != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        server = findViewById(R.id.server); status = findViewById(R.id.status); web = findViewById(R.id.web);
        automatic = findViewById(R.id.automatic); mobileData = findViewById(R.id.mobile_data);
        photos = findViewById(R.id.photos); videos = findViewById(R.id.videos); audio = findViewById(R.id.audio);
        server.setText(Settings.get(this, "server", ""));
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Scheme plus encoded authority (host and port, no path), the same form as the
                // saved server address.
                String origin = request.getUrl().getScheme() + "://" + request.getUrl().getEncodedAuthority();
                // Returning null lets WebView load the request itself; this happens for every
                // request while no token is saved.
                if (!Settings.connected(MainActivity.this) || !(origin.equals(Settings.get(MainActivity.this, "server", "")) || origin.equals(libraryOrigin))) return null;
                // A failure becomes a 503 response with readable error text instead of an
                // exception thrown into WebView.
                try { return LibraryTransport.intercept(MainActivity.this, request); }
                catch (Exception error) { return LibraryTransport.error(503, Api.readableError(error)); }
            }
        });
        findViewById(R.id.connect).setOnClickListener(view -> connect());
        for (CheckBox box : new CheckBox[]{automatic, mobileData, photos, videos, audio})
            box.setOnCheckedChangeListener((button, checked) -> { if (!binding) choose(); });
        // The foreground service is tried first; if it does not start, the job is scheduled with
        // its flag set instead.
        findViewById(R.id.backup_now).setOnClickListener(view -> { if (!BackupTransferService.start(this)) BackupJob.schedule(this, true); refresh(); });
        findViewById(R.id.invite).setOnClickListener(view -> {
            String address = Settings.get(this, "server", "");
            // The invitation is shared with a flag saying whether the server address is plain
            // http.
            background(() -> Api.createInvitation(this, Api.validate(address), CookieManager.getInstance().getCookie(address)),
                invitation -> InvitationFiles.share(this, invitation, address.startsWith("http://")));
        });
        findViewById(R.id.library).setOnClickListener(view -> background(() -> Api.browserSession(this), session -> {
            // The origin is stored before loading so the interceptor accepts the library's
            // requests, and the cookie is set first so the first page load carries it.
            libraryOrigin = session.getString("origin");
            CookieManager.getInstance().setCookie(libraryOrigin, session.getString("cookie"));
            web.loadUrl(libraryOrigin + "/");
        }));
        // Request code 2 is the one onActivityResult accepts.
        findViewById(R.id.open_invitation).setOnClickListener(view -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 2));
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent keeps getIntent() in step with the invitation just opened.
        setIntent(intent);
        open(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
        // Shown after refresh() because refresh() overwrites the status text.
        if (notice != null) status.setText(notice);
        notice = null;
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        if (code == 2 && result == RESULT_OK && data != null) open(data);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // The job is rescheduled whether or not permission was granted; BackupEngine checks
        // permissions again on every pass.
        BackupJob.schedule(this, false);
    }

    /** Without a library session the server's sign-in page opens; with one the phone is paired. */
    private void connect() {
        String address;
        // An invalid address is shown and nothing is sent.
        try { address = Api.validate(server.getText().toString()); } catch (Exception error) { show(error); return; }
        // Read on the UI thread before the worker starts and passed into the call.
        String cookie = CookieManager.getInstance().getCookie(address);
        background(() -> {
            JSONObject paired;
            try { paired = Api.connectSignedInPhone(this, address, cookie, Build.MODEL); }
            catch (Api.Failure failure) { if (failure.status == 401) runOnUiThread(() -> web.loadUrl(address + "/")); throw failure; }
            // Pairing results are saved on the worker thread before the UI callback runs.
            Settings.prefs(this).edit().putString("server", address).putString("token", paired.getString("token"))
                .putString("deviceId", paired.getString("deviceId")).putString("policy", paired.getJSONObject("policy").toString()).apply();
            DirectBackup.clear();
            return paired;
        }, paired -> {
            BackupJob.schedule(this, false);
            refresh();
            // Prepends the connected line to the status text that refresh() just wrote.
            status.setText("This phone is connected.\n" + status.getText());
        });
    }

    /** Asks for the media permissions the chosen types need, then sends the policy to the server. */
    private void choose() {
        List<String> missing = new ArrayList<>();
        String[] types = {"image", "video", "audio"};
        CheckBox[] boxes = {photos, videos, audio};
        // Below Android 13 the same storage permission can be listed once for each checked type.
        for (int index = 0; index < types.length; index++) if (boxes[index].isChecked() && !has(this, types[index])) missing.add(permission(types[index]));
        // The policy is sent without waiting for the permission answer, which arrives in
        // onRequestPermissionsResult.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
        JSONObject policy;
        try {
            policy = new JSONObject().put("enabled", automatic.isChecked()).put("allowMetered", mobileData.isChecked())
                .put("include", new JSONObject().put("image", photos.isChecked()).put("video", videos.isChecked()).put("audio", audio.isChecked()));
        } catch (Exception error) { show(error); return; }
        // The policy the server answers with is stored, not the one built here.
        background(() -> Api.request(this, "/api/backup/policy", "PATCH", policy, true), answer -> {
            Settings.set(this, "policy", answer.getJSONObject("policy").toString());
            BackupJob.schedule(this, false);
            refresh();
        });
    }

    /** A valid invitation fills in its server and opens its page, where the person creates an account. */
    private void open(Intent intent) {
        try {
            JSONObject invitation = InvitationFiles.read(this, intent);
            // No invitation returns early, so notice stays unset.
            if (invitation == null) return;
            server.setText(invitation.getString("server"));
            web.loadUrl(invitation.getString("webUrl"));
            status.setText("Create your account on this page, then press Connect.");
        } catch (Exception error) { show(error); }
        // Keeps the message, or the error, for onResume, whose refresh() would otherwise replace
        // it.
        notice = status.getText();
    }

    private void refresh() {
        JSONObject policy = Settings.policy(this), include = policy.optJSONObject("include");
        binding = true;
        automatic.setChecked(policy.optBoolean("enabled")); mobileData.setChecked(policy.optBoolean("allowMetered"));
        photos.setChecked(include != null && include.optBoolean("image")); videos.setChecked(include != null && include.optBoolean("video"));
        audio.setChecked(include != null && include.optBoolean("audio"));
        binding = false;
        JSONObject progress = BackupProgress.read(this);
        // Reads as title · counts, then the last progress message on a second line.
        status.setText(BackupProgress.title(BackupProgress.displayState(this, progress)) + " · " + BackupProgress.counts(progress)
            + "\n" + progress.optString("message"));
    }

    private void show(Exception error) { status.setText(Api.readableError(error)); }

    /** Network calls run on a plain thread; results and errors return to the screen's thread. */
    private void background(Call call, Done done) {
        // Each call gets its own thread; exceptions from both the call and the callback end up in
        // show().
        new Thread(() -> {
            try {
                JSONObject result = call.run();
                runOnUiThread(() -> { try { done.with(result); } catch (Exception error) { show(error); } });
            } catch (Exception error) { runOnUiThread(() -> show(error)); }
        }, "ThuisScreen").start();
    }
}
