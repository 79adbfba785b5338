/*
 * Serves two kinds of read-only files to other apps through this content provider: the installed
 * APK at one fixed path, and invitation JSON files kept in the cache "invitations" directory under
 * random UUID names. share writes an invitation into that directory and builds a send intent whose
 * content URIs point back here, so the receiving app opens them through openFile and learns their
 * name and size through query. read goes the other way, turning a custom-scheme link or a received
 * content URI into a checked invitation JSON object. The insert, update and delete methods always
 * throw.
 */
package home.thuis.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/** Read-only content source for a one-time invitation and the current app APK. */
public final class InvitationFiles extends ContentProvider {
  /**
   * Reported by getType for every path that does not end in ".apk".
   */
  static final String MIME = "application/vnd.mvhome.invitation+json";

  @Override public boolean onCreate() {
    return true;
  }

  /**
   * Maps a URI to a file and accepts only two path shapes; for example "/invites/" plus a
   * 36-character name plus ".mvhome" maps to cacheDir/invitations/<name>.mvhome. The character
   * class allows only lowercase hex digits and dashes, so the name cannot contain a slash or a dot
   * segment.
   */
  private File file(Uri uri) throws FileNotFoundException {
    if ("/app/MV-Home-Android.apk".equals(uri.getPath())) {
      return new File(getContext().getApplicationInfo().sourceDir);
    }
    String path = uri.getPath();
    // A null path also throws, so openFile and query treat it like any unknown file.
    if (path == null || !path.matches("/invites/[a-f0-9-]{36}\\.mvhome")) {
      throw new FileNotFoundException("Unknown invitation file.");
    }
    return new File(new File(getContext().getCacheDir(), "invitations"), path.substring("/invites/".length()));
  }

  /**
   * Decided from the suffix alone, without calling file(), so an unknown path still gets a type.
   */
  @Override public String getType(Uri uri) {
    return uri.getPath() != null && uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : MIME;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than exactly "r", such as "rw" or "w", throws before the file is touched.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read-only share.");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Supplies the display name and size that receivers read to show an attachment. File.length()
   * returns 0 for a missing file, so a well-formed invitation path with no file behind it yields a
   * row with size 0, not null.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
    try {
      File file = file(uri);
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[]{
        uri.getPath().endsWith(".apk") ? "MV-Home-Android.apk" : "Connect-MV-Home.mvhome",
        file.length()
      });
      return cursor;
    } catch (Exception error) {
      // Unknown or unreadable files yield no result.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read-only share.");
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Read-only share.");
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Read-only share.");
  }

  /**
   * With local false, only a plain-text message carrying the web link is shared. With local true,
   * the invitation is also written to a file and sent together with the APK. A missing "webUrl"
   * makes getString throw before any intent is built.
   */
  static void share(Activity activity, JSONObject invitation, boolean local) throws Exception {
    String message = "You’re invited to MV Home. Create your own account and choose what to back up.\n\n"
      + invitation.getString("webUrl")
      + "\n\nUse once within 24 hours. Connect to the server’s home Wi-Fi when you arrive.";
    Intent share;
    if (local) {
      File directory = new File(activity.getCacheDir(), "invitations");
      if (!directory.exists() && !directory.mkdirs()) throw new IOException("Could not prepare the invitation.");
      // A random UUID prints as 36 lowercase hex digits and dashes, which matches the name pattern
      // that file() accepts.
      String name = UUID.randomUUID() + ".mvhome";
      try (OutputStream output = new FileOutputStream(new File(directory, name))) {
        output.write(invitation.toString().getBytes("UTF-8"));
      }
      // The path part uses the same /invites/ shape that file() checks, so the provider can
      // resolve this URI later.
      Uri profile = Uri.parse("content://home.thuis.app.share/invites/" + name);
      Uri app = Uri.parse("content://home.thuis.app.share/app/MV-Home-Android.apk");
      ArrayList<Uri> files = new ArrayList<>();
      files.add(app);
      files.add(profile);
      // Both URIs go into EXTRA_STREAM and into the clip data, APK first. The read-permission flag
      // below covers the URIs in the clip data, so the receiving app can open both files.
      share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream");
      share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
      ClipData clip = ClipData.newRawUri("MV Home app", app);
      clip.addItem(new ClipData.Item(profile));
      share.setClipData(clip);
      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      message += "\n\nInstall the attached app, open MV Home and choose Open an invitation to import the attached connection file. Some sharing apps only allow the invitation link.";
    } else {
      share = new Intent(Intent.ACTION_SEND).setType("text/plain");
    }
    share.putExtra(Intent.EXTRA_SUBJECT, "You’re invited to MV Home");
    share.putExtra(Intent.EXTRA_TEXT, message);
    activity.startActivity(Intent.createChooser(share, "Share your MV Home invitation"));
  }

  /**
   * Takes the URI from the intent data, or from EXTRA_STREAM for ACTION_SEND, and returns null
   * when neither is present. Every other failure throws: bad encoding, oversized input, wrong
   * fields, or expiry.
   */
  static JSONObject read(Activity activity, Intent intent) throws Exception {
    Uri uri = intent.getData();
    if (uri == null && Intent.ACTION_SEND.equals(intent.getAction())) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (uri == null) return null;
    String json;
    if ("mvhome".equals(uri.getScheme()) && "invite".equals(uri.getHost())) {
      String encoded = uri.getQueryParameter("data");
      // The length cap is checked on the encoded text before decoding; the text is URL-safe Base64
      // without padding.
      if (encoded == null || encoded.length() > 22_000) throw new IOException("This invitation is not valid.");
      json = new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
    } else if ("content".equals(uri.getScheme())) {
      try (InputStream input = activity.getContentResolver().openInputStream(uri);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (input == null) throw new IOException("Could not open the invitation.");
        byte[] buffer = new byte[2048];
        for (int count; (count = input.read(buffer)) != -1;) {
          // Checked before each write. With 2 KB reads, eight full reads reach 16,384 bytes, and
          // any further byte throws.
          if (output.size() + count > 16 * 1024) throw new IOException("This invitation file is too large.");
          output.write(buffer, 0, count);
        }
        json = output.toString("UTF-8");
      }
    } else {
      throw new IOException("Open a MV Home invitation link or connection file.");
    }
    JSONObject invitation = new JSONObject(json);
    // The token must be 43 URL-safe characters, the unpadded Base64 length of 32 bytes; serverId
    // must be 36 hex-or-dash characters.
    if (!invitation.optString("format").equals("mv-home-invitation") || invitation.optInt("version") != 1
      || !invitation.optString("token").matches("[A-Za-z0-9_-]{43}") || !invitation.optString("serverId").matches("[a-f0-9-]{36}")) {
      throw new IOException("This is not a valid MV Home invitation.");
    }
    // Any exception from Api.validate propagates out of read, so the expiry check below is not
    // reached.
    Api.validate(invitation.getString("server"));
    // A missing "expires" gives 0 from optLong and so counts as expired.
    if (invitation.optLong("expires") <= System.currentTimeMillis()) {
      throw new IOException("This invitation has expired. Ask for a new invitation.");
    }
    return invitation;
  }
}
