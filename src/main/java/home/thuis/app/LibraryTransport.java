/*
 * Answers the WebView's library requests from native code. intercept checks the route and method,
 * fetches through the direct transport or over HTTP with the stored bearer token, and wraps the
 * result as a WebResourceResponse. Media routes are fetched in 256 KB ranges: intercept gets the
 * first chunk, and RangeStream calls fetch again for each later chunk as the WebView reads. fetch
 * retries once after a network change, and fetchOnce falls back between the direct transport and
 * HTTP in both directions.
 */
package home.thuis.app;

import android.content.Context;
import android.net.Network;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Authenticates same-origin library requests through the active backup transport. */
final class LibraryTransport {
  /**
   * 262,144 bytes: the span of each media range request and the body cap for media responses.
   */
  private static final int CHUNK = 256 * 1024;

  /**
   * Retries only if the network key differs from the one taken before the call, or DirectBackup
   * reports a recent change. Otherwise the first error is rethrown unchanged.
   */
  private static DirectBackup.RawResponse fetch(Context context, String pathAndQuery, String range) throws Exception {
    String before = ServerConnection.networkKey(context);
    try {
      return fetchOnce(context, pathAndQuery, range);
    } catch (Exception error) {
      // Retry once only when the network changed in the meantime.
      if (before.equals(ServerConnection.networkKey(context)) && !DirectBackup.recentlyChangedNetwork()) throw error;
      Thread.sleep(250);
      return fetchOnce(context, pathAndQuery, range);
    }
  }

  /**
   * Order of attempts: the direct transport if preferred, then HTTP. If HTTP fails, the direct
   * error wins when the direct transport was tried. Otherwise the direct transport is tried as a
   * last resort, but only when it is available.
   */
  private static DirectBackup.RawResponse fetchOnce(Context context, String pathAndQuery, String range) throws Exception {
    Exception directError = null;
    if (ServerConnection.preferDirect(context)) {
      try {
        return DirectBackup.libraryRead(context, pathAndQuery, range);
      } catch (Exception error) {
        // Fall back to HTTP, but report the direct failure if that fails too.
        directError = error;
      }
    }
    try {
      String server = ServerConnection.resolve(context, Api.validate(Settings.get(context, "server", "")));
      URL url = new URL(server + pathAndQuery);
      Network network = Api.activeNetwork(context);
      HttpURLConnection connection = (HttpURLConnection) (network == null ? url.openConnection()
        : network.openConnection(url));
      try {
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(30000);
        // A redirect comes back with its own status and is not followed, so the Authorization
        // header goes only to the resolved server.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + Settings.token(context));
        connection.setRequestProperty("X-MV-Native-Library", "1");
        if (range != null) connection.setRequestProperty("Range", range);
        int status = connection.getResponseCode();
        // Exceeding the limit throws inside the try, which reaches the outer catch and may fall
        // back to the direct transport.
        int limit = LibraryRoutes.media(pathAndQuery) ? CHUNK : 16 * 1024 * 1024;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Non-2xx bodies come from the error stream, which can be null; the body is then empty.
        try (InputStream input = status >= 200 && status < 300
          ? connection.getInputStream() : connection.getErrorStream()) {
          if (input != null) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
              if (output.size() + read > limit) {
                throw new IOException("Library response exceeds its limit.");
              }
              output.write(buffer, 0, read);
            }
          }
        }
        // Only these headers are copied, under lowercase keys, which intercept later reads by
        // those names.
        JSONObject headers = new JSONObject();
        for (String name : new String[]{"content-type", "content-length", "content-range", "accept-ranges",
          "cache-control", "etag", "content-security-policy", "x-content-type-options",
          "referrer-policy", "x-frame-options"}) {
          String value = connection.getHeaderField(name);
          if (value != null) headers.put(name, value);
        }
        return new DirectBackup.RawResponse(status, output.toByteArray(), headers);
      } finally {
        connection.disconnect();
      }
    } catch (Exception httpError) {
      if (directError != null) throw directError;
      if (!DirectBackup.available(context)) throw httpError;
      return DirectBackup.libraryRead(context, pathAndQuery, range);
    }
  }

  /**
   * Returning null for a route that is not allowed, or for any method other than GET or HEAD,
   * leaves the request to the WebView's normal loading.
   */
  static WebResourceResponse intercept(Context context, WebResourceRequest request) throws Exception {
    String raw = request.getUrl().getEncodedPath();
    String query = request.getUrl().getEncodedQuery();
    String pathAndQuery = query == null ? raw : raw + "?" + query;
    if (!LibraryRoutes.allowed(pathAndQuery) || !(request.getMethod().equals("GET") || request.getMethod().equals("HEAD"))) return null;
    String range = null;
    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
      if (header.getKey().equalsIgnoreCase("Range")) range = header.getValue();
    }
    boolean requestedRange = range != null;
    long requestedStart = 0;
    long requestedEndValue = Long.MAX_VALUE;
    if (requestedRange) {
      // Only a single "bytes=start-" or "bytes=start-end" form is accepted; a suffix range such as
      // "bytes=-500" or a list of ranges gets 416. A number too large for a long makes parseLong
      // throw out of intercept.
      Matcher ranged = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
      if (!ranged.matches()) return error(416, "Requested range is not supported.");
      requestedStart = Long.parseLong(ranged.group(1));
      if (!ranged.group(2).isEmpty()) requestedEndValue = Long.parseLong(ranged.group(2));
      if (requestedStart < 0 || requestedEndValue < requestedStart) return error(416, "Invalid range.");
    }
    // Force the server to return a bounded first response even if a generic
    // request is made. The InputStream below then obtains exact follow-ups.
    String serverRange = LibraryRoutes.media(pathAndQuery)
      ? "bytes=" + requestedStart + "-" + Math.min(requestedEndValue, requestedStart + CHUNK - 1)
      : null;
    // Worked example: with no Range header, serverRange is "bytes=0-262143"; "bytes=1000-" becomes
    // "bytes=1000-263143"; "bytes=1000-1999" is sent unchanged.
    DirectBackup.RawResponse response = fetch(context, pathAndQuery, serverRange);
    Map<String, String> headers = new HashMap<>();
    Iterator<String> names = response.headers.keys();
    while (names.hasNext()) {
      String name = names.next();
      headers.put(name, response.headers.getString(name));
    }
    // Added next to the copied server headers so the WebView does not cache library data.
    headers.put("Cache-Control", "no-store");
    String contentType = response.headers.optString("content-type", "application/octet-stream");
    String mime = contentType.split(";", 2)[0];
    // A charset is passed only when the content type mentions UTF-8; otherwise it is null.
    String encoding = contentType.toLowerCase(Locale.ROOT).contains("utf-8") ? "UTF-8" : null;
    InputStream content = new ByteArrayInputStream(response.body);
    int status = response.status;
    long start = requestedStart;
    long end = requestedEndValue;
    // The server's range must begin exactly at the requested start, and its total size bounds the
    // end. For example, with no Range header on a 1,000,000-byte file, the server returns "bytes
    // 0-262143/1000000", end becomes 999999, Content-Length becomes 1000000, and the status
    // becomes 200 while RangeStream supplies the rest.
    if (LibraryRoutes.media(pathAndQuery) && status == 206) {
      Matcher actual = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
        .matcher(response.headers.optString("content-range"));
      if (!actual.matches() || Long.parseLong(actual.group(1)) != requestedStart) {
        throw new IOException("The server returned an invalid file range.");
      }
      long total = Long.parseLong(actual.group(3));
      end = Math.min(total - 1, requestedEndValue);
      // Happens when the requested start is at or past the file's total size.
      if (start > end) return error(416, "File range changed.");
      headers.put("Content-Length", String.valueOf(end - start + 1));
      headers.remove("content-length");
      headers.remove("content-range");
      headers.put("Accept-Ranges", "bytes");
      if (requestedRange) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
      else status = 200;
      content = new RangeStream(context, pathAndQuery, start, end, response.body);
    }
    // HEAD still fetches the first chunk so the headers are real, but the body is replaced with an
    // empty one.
    if (request.getMethod().equals("HEAD")) {
      content = new ByteArrayInputStream(new byte[0]);
    }
    return new WebResourceResponse(mime, encoding, status, reason(status), headers, content);
  }

  /**
   * Builds a small HTML page holding the message, marked no-store like the normal responses.
   */
  static WebResourceResponse error(int status, String message) {
    String html = "<!doctype html><meta name=viewport content='width=device-width'><p>"
      + message + "</p>";
    Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
    return new WebResourceResponse("text/html", "UTF-8", status, reason(status), headers,
      new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Any status not listed, including 3xx and 500, gets the "Service Unavailable" phrase while its
   * numeric code is kept.
   */
  private static String reason(int status) {
    return status == 200 ? "OK" : status == 206 ? "Partial Content" : status == 401 ? "Unauthorized"
      : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : status == 416 ? "Range Not Satisfiable"
      : "Service Unavailable";
  }

  /**
   * Streams bytes start through end inclusive, beginning with the chunk intercept already fetched.
   * next is the absolute file position of the next byte to return, and offset is the position
   * within the current chunk.
   */
  private static final class RangeStream extends InputStream {
    private final Context context;
    private final String route;
    private final long end;
    private long next;
    private byte[] chunk;
    private int offset;
    private boolean closed;

    RangeStream(Context context, String route, long start, long end, byte[] first) {
      // Keeps the application context rather than the caller's, since the stream can outlive the
      // request.
      this.context = context.getApplicationContext();
      this.route = route;
      this.next = start;
      this.end = end;
      this.chunk = first;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      int count = read(one, 0, 1);
      return count < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] destination, int destinationOffset, int length) throws IOException {
      if (length == 0) return 0;
      // After close, or once next passes end, every read reports end of stream.
      if (closed || next > end) return -1;
      if (offset == chunk.length) {
        try {
          // Fetch the next chunk and check that it starts where this stream stands.
          DirectBackup.RawResponse response = LibraryTransport.fetch(context, route,
            "bytes=" + next + "-" + Math.min(end, next + CHUNK - 1));
          // A chunk must be a non-empty 206 response that starts at next; anything else surfaces
          // to the WebView as an IOException.
          if (response.status != 206 || response.body.length == 0
            || !response.headers.optString("content-range").startsWith("bytes " + next + "-")) {
            throw new IOException("Waiting to reconnect to your library.");
          }
          chunk = response.body;
          offset = 0;
        } catch (Exception error) {
          throw new IOException("Library stream is reconnecting.", error);
        }
      }
      // Capped by the remaining bytes up to end, so the tail of a chunk past end is never
      // returned. For example, with end 999999 and next 999990, at most 10 bytes come back.
      int count = (int) Math.min(Math.min(length, chunk.length - offset), end - next + 1);
      System.arraycopy(chunk, offset, destination, destinationOffset, count);
      offset += count;
      next += count;
      return count;
    }

    /**
     * Drops the buffered chunk; later reads return -1 without fetching.
     */
    @Override public void close() {
      closed = true;
      chunk = new byte[0];
    }
  }
}
