package home.thuis.app;

import android.content.Context;
import android.net.Network;

import java.security.SecureRandom;

import org.json.JSONObject;

/** Chooses between the saved server address, its proven home-network address and the direct path. */
final class ServerConnection {
    private static String decidedKey = "", decided = "";

    static String owner(Context context) { return BackupProgress.owner(context); }

    static String networkKey(Context context) {
        Network network = Api.activeNetwork(context);
        return network == null ? "offline" : network + ":" + Api.network(context);
    }

    /** Direct goes first only for a home-only (plain http) address while away from an unmetered network. */
    static boolean preferDirect(Context context) {
        return DirectBackup.available(context) && Settings.get(context, "server", "").startsWith("http://") && !Api.network(context).equals("unmetered");
    }

    /**
     * The local address is used only once it proves, with LocalProof, that it holds this device's
     * token. The answer is decided once per network; any failure keeps the saved address.
     */
    static synchronized String resolve(Context context, String server) {
        String local = Settings.get(context, "localServer", "");
        if (local.isEmpty() || local.equals(server) || !Api.network(context).equals("unmetered")) return server;
        String key = networkKey(context) + "#" + server + "#" + local + "#" + Settings.get(context, "localSpki", "");
        if (key.equals(decidedKey)) return decided;
        String chosen = server;
        try {
            byte[] random = new byte[16]; new SecureRandom().nextBytes(random); String nonce = Api.hex(random);
            JSONObject answer = Api.sessionGet(context, local, "/api/local-proof?device=" + Settings.get(context, "deviceId", "") + "&nonce=" + nonce, null);
            if (LocalProof.verify(Settings.get(context, "localSpki", ""), Settings.token(context), nonce, answer.getString("nonce"), answer.getString("proof"))) chosen = local;
        } catch (Exception ignored) {}
        decidedKey = key; decided = chosen;
        return chosen;
    }
}
