/*
 * Keeps one JSON progress record in Settings, tagged with an owner made from the server address
 * and device id, so a record from another server or device reads as empty. Each update reads,
 * changes and stores the whole record under the class lock. Updates to the current file are
 * limited to one every 700 ms unless forced. The remaining helpers turn a record into the display
 * state, title, percentage and count text.
 */
package home.thuis.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackupProgress {
    /**
     * Time of the last store, used only by file to throttle updates.
     */
    private static long lastWrite;
    static String owner(Context context) { return Settings.get(context, "server", "") + "#" + Settings.get(context, "deviceId", ""); }
    static synchronized JSONObject read(Context context) {
        try {
            JSONObject progress = new JSONObject(Settings.get(context, "backupProgress", "{}"));
            // Corrupt JSON or a different owner yields an empty object, so callers see zero counts
            // and no state.
            if (owner(context).equals(progress.optString("owner"))) return progress;
        } catch (Exception ignored) {}
        return new JSONObject();
    }

    /**
     * Not synchronized itself; each caller holds the class lock, which also guards lastWrite.
     */
    private static void store(Context context, JSONObject progress) {
        try { progress.put("owner", owner(context)).put("updatedAt", System.currentTimeMillis()); Settings.set(context, "backupProgress", progress.toString()); lastWrite = System.currentTimeMillis(); } catch (JSONException ignored) {}
    }

    static synchronized void begin(Context context, long alreadyBackedUp) {
        JSONObject progress = read(context);
        // Resets the fields for this run but keeps the "recent" list from earlier runs.
        try { progress.put("state", "scanning").put("message", "Checking your chosen sources…").put("current", "").put("bytes", 0).put("size", 0).put("completedThisCheck", 0).put("backedUp", alreadyBackedUp).put("pending", 0).put("totalKnown", false); store(context, progress); } catch (JSONException ignored) {}
    }

    static synchronized void inventory(Context context, long pending, boolean totalKnown) {
        JSONObject progress = read(context);
        try { progress.put("pending", pending).put("totalKnown", totalKnown); store(context, progress); } catch (JSONException ignored) {}
    }

    static synchronized void file(Context context, String state, String name, long uploaded, long size, boolean force) {
        // Unless forced, a call made 300 ms after the last store is dropped. Negative byte counts
        // and sizes are clamped to 0 below.
        if (!force && System.currentTimeMillis() - lastWrite < 700) return;
        JSONObject progress = read(context);
        try { progress.put("state", state).put("current", name).put("bytes", Math.max(0, uploaded)).put("size", Math.max(0, size)).put("message", state.equals("preparing") ? "Preparing this file for upload…" : "Uploading to your server…"); store(context, progress); } catch (JSONException ignored) {}
    }

    static synchronized void completed(Context context, String name, long size, long pending, long backedUp) {
        JSONObject progress = read(context);
        try {
            JSONArray recent = new JSONArray(); recent.put(new JSONObject().put("name", name).put("size", size).put("at", System.currentTimeMillis()));
            JSONArray previous = progress.optJSONArray("recent");
            // The newest entry comes first, followed by at most 7 older ones, so the list holds at
            // most 8 entries.
            if (previous != null) for (int index = 0; index < previous.length() && index < 7; index++) recent.put(previous.get(index));
            progress.put("recent", recent).put("completedThisCheck", progress.optLong("completedThisCheck") + 1).put("backedUp", backedUp).put("pending", pending).put("current", "").put("bytes", 0).put("size", 0); store(context, progress);
        } catch (JSONException ignored) {}
    }

    static synchronized void state(Context context, String state, String message) {
        JSONObject progress = read(context);
        // Any state other than uploading or preparing clears the current file and its byte counts.
        try { progress.put("state", state).put("message", message == null ? "" : message); if (!state.equals("uploading") && !state.equals("preparing")) progress.put("current", "").put("bytes", 0).put("size", 0); store(context, progress); } catch (JSONException ignored) {}
    }

    static String displayState(Context context, JSONObject progress) {
        // Order of checks: a device that is not connected, a stored "disconnected", a disabled
        // policy, then active states shown as "waiting" when no run holds busy.
        if (!Settings.connected(context)) return "disconnected"; String state = progress.optString("state", "waiting"); if (state.equals("disconnected")) return state;
        if (!Settings.policy(context).optBoolean("enabled", false)) return "paused";
        if (!BackupJob.isBusy() && (state.equals("scanning") || state.equals("preparing") || state.equals("uploading"))) return "waiting";
        return state;
    }
    static String title(String state) { switch (state) { case "scanning": return "Checking for files"; case "preparing": return "Preparing upload"; case "uploading": return "Uploading"; case "idle": return "Up to date"; case "paused": return "Backup paused"; case "attention": return "Needs attention"; case "disconnected": return "Connect this phone"; default: return "Waiting"; } }
    /**
     * 512 bytes of 2048 gives 25. A size of 0 gives 0, and the result is clamped to 0–100.
     */
    static int percent(JSONObject progress) { long size = progress.optLong("size"); long bytes = progress.optLong("bytes"); return size > 0 ? (int) Math.max(0, Math.min(100, bytes * 100 / size)) : 0; }
    /**
     * Gives text such as "12 backed up · 3 left" when the total is known, and "3 found so far"
     * otherwise.
     */
    static String counts(JSONObject progress) { String pending = progress.optBoolean("totalKnown", false) ? progress.optLong("pending") + " left" : progress.optLong("pending") + " found so far"; return progress.optLong("backedUp") + " backed up · " + pending; }
}
