/*
 * Runs one backup pass against the connected server. run() fetches the server's backup status and
 * caches its policy and connection hints in Settings. It then queries each included media type the
 * app can read and collects rows whose key is not in the owner's backedUp map. Each pending item
 * goes through upload(), which resumes a saved upload id from the server's offset or creates a new
 * upload, streams the remaining bytes in chunks and finishes the upload. The backedUp map and the
 * uploads map (key to upload id) are stored per owner and rewritten after each step, and the
 * shared stop flag is checked before every item and every chunk.
 */
package home.thuis.app;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One backup pass: reads the server's status, finds the chosen media not yet backed up and
 * uploads each in 256 KiB chunks, resuming saved uploads from the server's offset.
 */
final class BackupEngine {
    /**
     * Chunk and buffer size, 262144 bytes; every chunk except a file's last one is exactly this
     * long.
     */
    private static final int CHUNK = 256 * 1024;
    private final Context context;
    /**
     * Shared with the caller; setting it ends the pass at the next item or chunk boundary, and
     * saved upload ids are kept.
     */
    private final AtomicBoolean stop;
    private final boolean afterNetworkChange;

    BackupEngine(Context context, AtomicBoolean stop) { this(context, stop, false); }
    BackupEngine(Context context, AtomicBoolean stop, boolean afterNetworkChange) {
        this.context = context; this.stop = stop; this.afterNetworkChange = afterNetworkChange;
    }

    /**
     * One media-store row waiting for backup; key links it to both remembered maps, and size
     * bounds the upload loop.
     */
    private static final class Item {
        final Uri uri; final String key, name, type; final long size, modified;
        Item(Uri uri, String key, String name, String type, long size, long modified) { this.uri = uri; this.key = key; this.name = name; this.type = type; this.size = size; this.modified = modified; }
    }

    void run() throws Exception {
        // A failure after a network change may leave a stale direct peer behind.
        if (afterNetworkChange) DirectBackup.clear();
        // If this request throws, the exception leaves run() before any setting is written.
        JSONObject status = Api.request(context, "/api/backup/status", "GET", null, true);
        String owner = ServerConnection.owner(context);
        JSONObject direct = status.optJSONObject("direct"), local = status.optJSONObject("local"), policy = status.optJSONObject("policy");
        if (policy == null) policy = new JSONObject();
        // These are written even when backup is disabled. ServerConnection.resolve later reads
        // localServer and localSpki from here, and an absent local entry stores empty strings,
        // which resolve treats as having no home address.
        Settings.prefs(context).edit().putString("policy", policy.toString())
            .putString("directConnection", direct == null ? "{}" : direct.toString()).putString("directOwner", owner)
            .putString("localServer", local == null ? "" : local.optString("url")).putString("localSpki", local == null ? "" : local.optString("spki")).apply();
        // A missing or false enabled flag records the paused state and returns before any media is
        // read.
        if (!policy.optBoolean("enabled", false)) { BackupProgress.state(context, "paused", "Automatic backup is paused."); return; }
        // done maps item key to true and uploads maps item key to upload id, both scoped to this
        // owner.
        JSONObject done = remembered("backedUp", owner), uploads = remembered("uploads", owner);
        BackupProgress.begin(context, done.length());
        List<Item> pending = new ArrayList<>();
        JSONObject include = policy.optJSONObject("include");
        for (String type : Arrays.asList("image", "video", "audio")) {
            // A type is read only if the policy includes it and its read permission is granted, so
            // a missing include object leaves pending empty and the pass ends idle.
            if (include == null || !include.optBoolean(type) || !MainActivity.has(context, type)) continue;
            Uri base = type.equals("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : type.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Rows come in ascending _ID order; a null cursor adds nothing for that type.
            try (Cursor cursor = context.getContentResolver().query(base, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, MediaStore.MediaColumns._ID)) {
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0), size = cursor.getLong(2), modified = cursor.getLong(3);
                    // A file edited since its backup has a new size or date and is backed up again.
                    String key = type + ":" + id + ":" + size + ":" + modified;
                    if (!done.has(key)) pending.add(new Item(ContentUris.withAppendedId(base, id), key, cursor.getString(1), type, size, modified));
                }
            }
        }
        BackupProgress.inventory(context, pending.size(), true);
        // An item is marked done and its upload id dropped only after upload() returns true, and
        // both maps are saved at once, so a later pass skips finished files.
        for (int index = 0; index < pending.size(); index++) {
            Item item = pending.get(index);
            // False means stop was set; the pass returns without the idle message, leaving the
            // waiting state that stopped() wrote.
            if (!upload(item, uploads, owner)) return;
            done.put(item.key, true); uploads.remove(item.key);
            remember("backedUp", owner, done); remember("uploads", owner, uploads);
            // With 3 pending items, finishing the first reports 3 - 0 - 1 = 2 left.
            BackupProgress.completed(context, item.name, item.size, pending.size() - index - 1, done.length());
        }
        BackupProgress.state(context, "idle", "Your chosen files are backed up.");
    }

    /** Returns false when stop was set; the upload id stays saved so the next pass resumes it. */
    private boolean upload(Item item, JSONObject uploads, String owner) throws Exception {
        // Checked before any request, so a stop between items makes no network call.
        if (stop.get()) return stopped();
        BackupProgress.file(context, "preparing", item.name, 0, item.size, true);
        // A saved id means an earlier pass started this file; the server's offset says how many
        // bytes it already holds.
        String id = uploads.optString(item.key, null);
        long offset = 0;
        if (id != null) {
            // A 404 means the server no longer knows the upload, so a new one is created from
            // zero; any other failure ends the pass.
            try { offset = Api.request(context, "/api/backup/uploads/" + id, "GET", null, true).getLong("offset"); }
            catch (Api.Failure gone) { if (gone.status != 404) throw gone; id = null; }
        }
        if (id == null) {
            JSONObject created = Api.request(context, "/api/backup/uploads", "POST", new JSONObject().put("name", item.name).put("size", item.size).put("modified", item.modified).put("type", item.type), true);
            // The id is saved before any bytes are sent, so a stop or failure during the transfer
            // resumes this upload instead of starting another. A missing offset reads as 0.
            id = created.getString("id"); offset = created.optLong("offset");
            uploads.put(item.key, id); remember("uploads", owner, uploads);
        }
        try (InputStream input = context.getContentResolver().openInputStream(item.uri)) {
            if (input == null) throw new IOException("Could not open " + item.name + ".");
            // skip may move fewer bytes than asked, so it loops; a step of 0 or less means the
            // file is now shorter than the server's offset.
            for (long skipped = 0; skipped < offset; ) { long step = input.skip(offset - skipped); if (step <= 0) throw new IOException(item.name + " changed during backup."); skipped += step; }
            byte[] buffer = new byte[CHUNK];
            // Each round sends min(CHUNK, remaining) bytes: a 600000-byte file from offset 0 goes
            // as 262144, 262144 and 75712. A 0-byte file skips the loop and goes straight to
            // finish.
            while (offset < item.size) {
                if (stop.get()) return stopped();
                int length = (int) Math.min(CHUNK, item.size - offset), read = 0;
                // read may return fewer bytes than requested, so this loop fills the chunk until
                // it is full or the stream ends.
                for (int count; read < length && (count = input.read(buffer, read, length - read)) != -1; ) read += count;
                if (read < length) throw new IOException(item.name + " changed during backup.");
                // A full buffer is sent as it is; a shorter final chunk is copied to its exact
                // length so no bytes left from the previous chunk go with it.
                Api.chunk(context, id, offset, read == CHUNK ? buffer : Arrays.copyOf(buffer, read), Api.network(context));
                offset += read;
                BackupProgress.file(context, "uploading", item.name, offset, item.size, false);
            }
        }
        // Finishing runs only after offset reaches the media store's size.
        Api.request(context, "/api/backup/uploads/" + id + "/finish", "POST", new JSONObject(), true);
        return true;
    }

    /**
     * Records the waiting state and returns false, which upload() passes back to run().
     */
    private boolean stopped() {
        BackupProgress.state(context, "waiting", "Backup stopped. Saved progress will resume automatically.");
        return false;
    }

    /** Each remembered set is kept per owner, so another server or device starts fresh. */
    private JSONObject remembered(String key) {
        // Unreadable stored JSON reads as an empty map instead of failing the pass.
        try { return new JSONObject(Settings.get(context, key, "{}")); } catch (Exception ignored) { return new JSONObject(); }
    }

    private JSONObject remembered(String key, String owner) {
        // An owner with no entry gets a new empty object, which remember() stores on its first
        // save.
        JSONObject mine = remembered(key).optJSONObject(owner);
        return mine == null ? new JSONObject() : mine;
    }

    private void remember(String key, String owner, JSONObject value) throws Exception {
        // Rereads the whole stored map and replaces only this owner's entry, so entries of other
        // owners are kept.
        Settings.set(context, key, remembered(key).put(owner, value).toString());
    }
}
