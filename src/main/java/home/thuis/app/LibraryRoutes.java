/*
 * Decides which WebView request paths the native transport may forward: a fixed set of app assets
 * and API endpoints, plus media routes keyed by a 36-character id. allowed is the gate for every
 * request, and media picks out the routes fetched in bounded byte ranges.
 */
package home.thuis.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Exact API and media routes the native library transport may serve. */
final class LibraryRoutes {
  private static final Set<String> FIXED = new HashSet<>(Arrays.asList(
    "/", "/app.js", "/style.css", "/backup.css", "/backup-ui.js",
    "/invitations-ui.js", "/photo-search-ui.js", "/system-ui.js", "/https-ui.js",
    "/mobile-ui.css", "/mobile-ui.js", "/mv-home-logo-v1.png", "/manifest.webmanifest", "/icon.svg",
    "/api/status", "/api/me", "/api/library", "/api/photo-search", "/api/photo-search/status"
  ));

  /**
   * Rejects backslash, CR, LF and '#', then any path that normalization changes. For example,
   * "/api/../api/me" normalizes to "/api/me", so it is refused. Only the raw path is matched, so a
   * query string does not affect the result.
   */
  static boolean allowed(String path) {
    try {
      if (path == null || path.length() > 2048 || !path.startsWith("/") || path.startsWith("//")
        || path.matches("(?s).*[\\\\\r\n#].*")) return false;
      URI uri = new URI(path);
      String local = uri.getRawPath();
      if (uri.isAbsolute() || uri.getRawAuthority() != null || !uri.normalize().equals(uri)) return false;
      return FIXED.contains(local) || media(local) || local.matches("/api/media/[a-f0-9-]{36}/playback");
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Strips everything from the first '?'. Plain ".../playback" passes allowed but not this check,
   * so it is fetched whole.
   */
  static boolean media(String path) {
    return path != null && path.split("\\?", 2)[0]
      .matches("/api/media/[a-f0-9-]{36}/(file|thumbnail|preview|playback/file)");
  }
}
