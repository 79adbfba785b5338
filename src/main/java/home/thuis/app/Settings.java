package home.thuis.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** All app settings live in one private preferences file, stored as strings. */
final class Settings {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("thuis", Context.MODE_PRIVATE); }
    static String get(Context context, String key, String fallback) { return prefs(context).getString(key, fallback); }
    static void set(Context context, String key, String value) { prefs(context).edit().putString(key, value).apply(); }
    static String token(Context context) { return get(context, "token", ""); }
    /** A missing or unreadable policy reads as an empty object. */
    static JSONObject policy(Context context) { try { return new JSONObject(get(context, "policy", "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    static boolean connected(Context context) { return !token(context).isEmpty(); }
    static void status(Context context, String message) { set(context, "status", message); }
}
