/*
 * Builds and sends HTTP requests to the user's home server and turns each response into a JSON
 * object. Every connection is created by connectionAt. It validates the server address again, uses
 * the network a background job set for the current thread, turns off redirects and sets timeouts.
 * read caps the response size and turns non-2xx replies into Failure with a retry delay. request
 * and chunk can try DirectBackup before or after the regular route, but only for errors that are
 * not Failure. The session calls authenticate with a browser cookie instead of the stored bearer
 * token.
 */
package home.thuis.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class Api {
    /**
     * Holds, per thread, the network a scheduled job was granted. The holder object is shared with
     * BackupJob, so onNetworkChanged can swap the network while this thread keeps making requests.
     */
    private static final ThreadLocal<AtomicReference<Network>> jobNetwork = new ThreadLocal<>();

    static void useJobNetwork(AtomicReference<Network> holder) {
        // Passing null clears the holder, so later calls on this thread use the system's active
        // network again.
        if (holder == null) jobNetwork.remove(); else jobNetwork.set(holder);
    }

    static Network activeNetwork(Context context) {
        AtomicReference<Network> scheduled = jobNetwork.get();
        // Once a holder is set, its value wins even when it is null; connectionAt then opens the
        // URL without choosing a network.
        if (scheduled != null) return scheduled.get();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetwork();
    }

    static String validate(String value) throws Exception {
        URI server = new URI(value.trim());
        String host = server.getHost();
        boolean rootPath = server.getPath() == null || server.getPath().isEmpty() || server.getPath().equals("/");
        if (host == null || (!"https".equals(server.getScheme()) && !"http".equals(server.getScheme())) || server.getUserInfo() != null || server.getQuery() != null || server.getFragment() != null || !rootPath) {
            throw new IOException("Enter your home server address without an extra path.");
        }
        boolean local = "http".equals(server.getScheme()) && host.matches("(?i)(localhost|127\\.[0-9.]+|10\\.[0-9.]+|192\\.168\\.[0-9.]+|172\\.(1[6-9]|2[0-9]|3[01])\\.[0-9.]+|[a-z0-9-]+(?:\\.local)?)");
        if ("http".equals(server.getScheme()) && !local) throw new IOException("Use HTTPS for a server outside your private network.");
        // getRawAuthority keeps the port and any percent-encoding exactly as entered.
        return server.getScheme() + "://" + server.getRawAuthority();
    }

    /**
     * Classifies the network that requests would use as "offline", "metered" or "unmetered".
     * Cellular always counts as metered, even when the system marks it as not metered.
     */
    static String network(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = activeNetwork(context);
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) return "offline";
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            ? "unmetered" : "metered";
    }

    /**
     * The stored server is validated, then ServerConnection.resolve chooses the address actually
     * used, and connectionAt validates that result again. The bearer token is attached only when
     * authenticated is true.
     */
    static HttpURLConnection connection(Context context, String path, String method, boolean authenticated) throws Exception {
        String server = validate(Settings.get(context, "server", ""));
        String resolved = ServerConnection.resolve(context, server);
        HttpURLConnection connection = connectionAt(context, resolved, path, method);
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer " + Settings.token(context));
        return connection;
    }

    /**
     * An error response from the server, with its HTTP status and a retry delay in seconds (0 when
     * none is given). request and chunk rethrow it at once and never fall back to the other route.
     * BackupJob.recordFailure branches on its status.
     */
    static final class Failure extends IOException {
        final int status;
        final int retryAfterSeconds;
        Failure(int status, String message) { this(status, message, 0); }
        Failure(int status, String message, int retryAfterSeconds) { super(message); this.status = status; this.retryAfterSeconds = retryAfterSeconds; }
    }

    /**
     * Exchanges the bearer token for a cookie session. read runs first, so a non-2xx reply throws
     * before any header is used. cookieHeader drops the cookie attributes: "sid=abc; Path=/"
     * becomes "sid=abc". The origin comes from the URL actually connected.
     */
    static JSONObject browserSession(Context context) throws Exception {
        HttpURLConnection connection = connection(context, "/api/backup/browser-session", "POST", true);
        try {
            read(connection);
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie == null) throw new IOException("No library session was returned.");
            return new JSONObject()
                .put("origin", connection.getURL().getProtocol() + "://" + connection.getURL().getAuthority())
                .put("cookie", cookie)
                .put("cookieHeader", cookie.split(";", 2)[0]);
        } finally {
            // disconnect runs in finally, so the connection is released even when read throws.
            connection.disconnect();
        }
    }

    private static HttpURLConnection connectionAt(Context context, String server, String path, String method) throws Exception {
        URL url = new URL(validate(server) + path);
        Network network = activeNetwork(context);
        HttpURLConnection connection = (HttpURLConnection) (network == null ? url.openConnection() : network.openConnection(url));
        // With redirects off, a 3xx reply reaches read as a non-2xx status. It usually ends as a
        // Failure, because its body is not JSON.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Thuis-Request", "1");
        return connection;
    }

    /**
     * Pairs the phone in two steps using a browser cookie. It first asks /api/codes for a device
     * code, then posts that code to /api/backup/pair with the phone's name and a policy that
     * starts disabled. If the reply has no "code" field, getString throws before pairing is
     * attempted.
     */
    static JSONObject connectSignedInPhone(Context context, String server, String cookie, String name) throws Exception {
        if (cookie == null || cookie.isEmpty()) throw new Failure(401, "Sign in to your library first.");
        JSONObject code = sessionPost(context, server, "/api/codes", cookie, new JSONObject().put("type", "device"));
        JSONObject payload = new JSONObject()
            .put("code", code.getString("code"))
            .put("name", name)
            .put("platform", "android")
            .put("policy", new JSONObject().put("enabled", false));
        return sessionPost(context, server, "/api/backup/pair", cookie, payload);
    }

    /**
     * Fixed-length streaming sends the exact UTF-8 byte count as the content length. The body must
     * be written before read asks for the response code.
     */
    private static JSONObject sessionPost(Context context, String server, String path, String cookie, JSONObject body) throws Exception {
        HttpURLConnection connection = connectionAt(context, server, path, "POST");
        try {
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] data = body.toString().getBytes("UTF-8");
            connection.setDoOutput(true); connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            return read(connection);
        } finally { connection.disconnect(); }
    }

    static JSONObject createInvitation(Context context, String server, String cookie) throws Exception {
        if (cookie == null || cookie.isEmpty()) throw new Failure(401, "Sign in to your library first.");
        // Sends an empty JSON object; the cookie is the only authentication.
        return sessionPost(context, server, "/api/invitations", cookie, new JSONObject());
    }

    static JSONObject sessionGet(Context context, String server, String path, String cookie) throws Exception {
        // Only paths under /api/ are allowed, and any CR or LF rejects the request before a URL is
        // built.
        if (!path.startsWith("/api/") || path.contains("\r") || path.contains("\n")) throw new IOException("Invalid app request.");
        HttpURLConnection connection = connectionAt(context, server, path, "GET");
        try {
            // The cookie is optional here, so a null or empty cookie sends the GET without one.
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            return read(connection);
        } finally { connection.disconnect(); }
    }

    static JSONObject read(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        // Only 2xx replies use the input stream; every other status uses the error stream. That
        // can be null, which leaves the body empty.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (stream != null) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = stream.read(buffer)) != -1) {
                // The size check runs before each write, so the total never passes 262,144 bytes.
                // A 262,145-byte reply fails on its last read.
                if (bytes.size() + read > 256 * 1024) throw new IOException("Server response too large.");
                bytes.write(buffer, 0, read);
            }
            stream.close();
        }
        JSONObject payload;
        // Every reply must be a JSON object, including errors. An empty or HTML body, such as a
        // proxy's 502 page, becomes a Failure carrying that status.
        try { payload = new JSONObject(bytes.toString("UTF-8")); }
        catch (Exception ignored) { throw new Failure(code, "No valid response from your home server."); }
        if (code < 200 || code >= 300) {
            // RetrySchedule derives the delay from the Retry-After header, the body's
            // retryAfterSeconds (0 if absent) and the current time.
            int retry = RetrySchedule.seconds(connection.getHeaderField("Retry-After"), payload.optInt("retryAfterSeconds", 0), System.currentTimeMillis());
            // Without an "error" field, the message falls back to text such as "Server returned
            // 500".
            throw new Failure(code, payload.optString("error", "Server returned " + code), retry);
        }
        return payload;
    }

    static JSONObject request(Context context, String path, String method, JSONObject body, boolean authenticated) throws Exception {
        // Direct goes first only when the call is authenticated, DirectBackup accepts this path
        // and method, and ServerConnection prefers direct.
        boolean directRequest = authenticated && DirectBackup.eligible(path, method) && ServerConnection.preferDirect(context);
        Exception directFailure = null;
        if (directRequest) {
            try {
                return DirectBackup.request(context, path, method, body == null ? null : body.toString().getBytes("UTF-8"), null);
            } catch (Failure failure) {
                throw failure;
            } catch (Exception failure) { directFailure = failure; }
        }
        try {
            return regularRequest(context, path, method, body, authenticated);
        } catch (Exception primaryFailure) {
            // Falling back from the regular route needs an authenticated call, a non-Failure error
            // and a direct route that is eligible and available. Otherwise the regular error is
            // thrown.
            if (!authenticated || primaryFailure instanceof Failure || !DirectBackup.eligible(path, method) || !DirectBackup.available(context)) throw primaryFailure;
            // If direct was already tried, its error is rethrown instead of trying it a second
            // time, so each call tries direct at most once.
            if (directFailure != null) throw directFailure;
            return DirectBackup.request(context, path, method, body == null ? null : body.toString().getBytes("UTF-8"), null);
        }
    }

    private static JSONObject regularRequest(Context context, String path, String method, JSONObject body, boolean authenticated) throws Exception {
        HttpURLConnection connection = connection(context, path, method, authenticated);
        try {
            // A null body sends no output and no Content-Type header.
            if (body != null) {
                byte[] payload = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            return read(connection);
        } finally { connection.disconnect(); }
    }

    static JSONObject chunk(Context context, String uploadId, long offset, byte[] chunk, String network) throws Exception {
        // uploadId and the byte offset go into the path as they are: "u1" at offset 1048576 gives
        // "/api/backup/uploads/u1/chunks?offset=1048576".
        String path = "/api/backup/uploads/" + uploadId + "/chunks?offset=" + offset;
        // Same ordering as request, but always authenticated. Both direct attempts pass the chunk
        // along with its SHA-256 hex digest.
        boolean directRequest = DirectBackup.eligible(path, "POST") && ServerConnection.preferDirect(context);
        Exception directFailure = null;
        if (directRequest) {
            try {
                String digest = hex(MessageDigest.getInstance("SHA-256").digest(chunk));
                return DirectBackup.request(context, path, "POST", chunk, digest);
            } catch (Failure failure) {
                throw failure;
            } catch (Exception failure) { directFailure = failure; }
        }
        try {
            return regularChunk(context, uploadId, offset, chunk, network);
        } catch (Exception primaryFailure) {
            // The same fallback rule as request, without the authenticated check.
            if (primaryFailure instanceof Failure || !DirectBackup.eligible(path, "POST") || !DirectBackup.available(context)) throw primaryFailure;
            if (directFailure != null) throw directFailure;
            return DirectBackup.request(context, path, "POST", chunk, hex(MessageDigest.getInstance("SHA-256").digest(chunk)));
        }
    }

    private static JSONObject regularChunk(Context context, String uploadId, long offset, byte[] chunk, String network) throws Exception {
        HttpURLConnection connection = connection(context, "/api/backup/uploads/" + uploadId + "/chunks?offset=" + offset, "POST", true);
        try {
            connection.setDoOutput(true); connection.setFixedLengthStreamingMode(chunk.length);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // network is the caller's label, sent unchanged in X-Thuis-Network.
            connection.setRequestProperty("X-Thuis-Network", network);
            String digest = hex(MessageDigest.getInstance("SHA-256").digest(chunk));
            // The digest covers exactly the bytes written below, as 64 lowercase hex characters.
            connection.setRequestProperty("X-Chunk-SHA256", digest);
            try (OutputStream output = connection.getOutputStream()) { output.write(chunk); }
            return read(connection);
        } finally { connection.disconnect(); }
    }

    /**
     * Maps DNS failures and unreachable-host failures, found by exception type or by message text,
     * to two fixed messages. Any other message, including a Failure's server text, is returned
     * unchanged. A null message becomes "Connection interrupted.".
     */
    static String readableError(Exception error) {
        String message = error.getMessage() == null ? "Connection interrupted." : error.getMessage();
        // Locale.ROOT keeps the lowercasing independent of the device language, for example
        // Turkish dotted and dotless i.
        String lowered = message.toLowerCase(Locale.ROOT);
        if (error instanceof UnknownHostException || lowered.contains("unable to resolve host")) {
            return "Your server could not be found. Check that it is switched on and on the same network.";
        }
        if (error instanceof SocketTimeoutException || error instanceof ConnectException
            || error instanceof NoRouteToHostException || lowered.contains("failed to connect")
            || lowered.contains("network is unreachable")) {
            return "Cannot reach your home server. Waiting to retry when the connection returns.";
        }
        return message;
    }

    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // & 0xff turns each signed byte into 0–255, so byte -1 prints as "ff"; each byte always
        // gives two characters.
        for (byte current : bytes) output.append(String.format("%02x", current & 0xff));
        return output.toString();
    }
}
