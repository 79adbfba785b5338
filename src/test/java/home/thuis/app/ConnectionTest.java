/*
 * Checks that ServerConnection.resolve uses the stored home-network address only after it passes
 * the local proof under the stored key, and otherwise returns the saved address.
 */
package home.thuis.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import home.thuis.stub.Device;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @After public void stop() { Host.server.stop(); }

    @Test public void onlyAProvenHomeAddressReplacesTheSavedOne() throws Exception {
        Context app = Host.start();
        Host.connect();
        // A backup pass stores the server's home-network address and key.
        new BackupEngine(app, new AtomicBoolean()).run();
        String saved = Host.server.url(), local = "http://127.0.0.1:" + Host.server.port();
        assertEquals(local, Settings.get(app, "localServer", ""));
        // The local address passes the proof, so resolve picks it.
        assertEquals(local, ServerConnection.resolve(app, saved));
        Device.network(app, false);
        assertEquals(saved, ServerConnection.resolve(app, saved));
        Device.network(app, true);
        Settings.set(app, "localSpki", "another server's key");
        // A different key fails the proof, and the changed key makes resolve decide again instead
        // of reusing its cached answer.
        assertEquals(saved, ServerConnection.resolve(app, saved));
        Settings.set(app, "localServer", "");
        // An empty local address returns the saved one before any proof is tried.
        assertEquals(saved, ServerConnection.resolve(app, saved));
    }
}
