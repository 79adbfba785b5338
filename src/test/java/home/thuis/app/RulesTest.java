package home.thuis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void retryScheduleReadsHintsAndBacksOff() {
        long now = 1_700_000_000_000L;
        assertEquals(120, RetrySchedule.seconds("120", 0, now));
        assertEquals(91, RetrySchedule.seconds("Tue, 14 Nov 2023 22:14:51 GMT", 0, now + 500));
        assertEquals(45, RetrySchedule.seconds("soon", 45, now));
        assertEquals(0, RetrySchedule.seconds("Mon, 13 Nov 2023 00:00:00 GMT", -5, now));
        assertEquals(300, RetrySchedule.seconds("60", 300, now));
        assertEquals(30, RetrySchedule.delaySeconds(false, 0, 1));
        assertEquals(120, RetrySchedule.delaySeconds(false, 0, 3));
        assertEquals(3600, RetrySchedule.delaySeconds(false, 0, 8));
        assertEquals(600, RetrySchedule.delaySeconds(true, 600, 1));
        assertEquals(60, RetrySchedule.delaySeconds(true, 10, 2));
    }

    @Test public void envelopeOpensOnlyWithItsKeyAndDomain() throws Exception {
        byte[] key = new byte[32], other = new byte[32];
        other[0] = 1;
        String sealed = DirectEnvelope.seal("{\"type\":\"offer\"}", key, "d:offer");
        assertEquals("{\"type\":\"offer\"}", DirectEnvelope.open(sealed, key, "d:offer"));
        String altered = sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A') + sealed.substring(21);
        for (String[] attempt : new String[][]{{sealed, "d:answer"}, {altered, "d:offer"}}) {
            try { DirectEnvelope.open(attempt[0], key, attempt[1]); fail(); } catch (Exception expected) {}
        }
        try { DirectEnvelope.open(sealed, other, "d:offer"); fail(); } catch (Exception expected) {}
    }

    @Test public void sdpBatchMergesCandidatesOnceAndRefusesRelayAndMedia() throws Exception {
        String offer = "v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\na=end-of-candidates\r\n";
        DirectSdp.Candidate host = new DirectSdp.Candidate("candidate:1 1 udp 1 10.0.0.2 9 typ host", "0", 0);
        assertEquals("v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\na=candidate:1 1 udp 1 10.0.0.2 9 typ host\r\na=end-of-candidates\r\n",
            DirectSdp.batch(offer, Arrays.asList(host, host)));
        for (Object[] refused : new Object[][]{{offer, "candidate:2 1 udp 1 10.0.0.3 9 typ relay"}, {offer.replace("application", "audio"), "candidate:1 1 udp 1 10.0.0.2 9 typ host"}}) {
            try { DirectSdp.batch((String) refused[0], Collections.singletonList(new DirectSdp.Candidate((String) refused[1], "0", 0))); fail(); } catch (IOException expected) {}
        }
        try { DirectSdp.batch(offer, Collections.emptyList()); fail(); } catch (IOException expected) {}
    }

    @Test public void onlyBackupRoutesGoDirect() {
        String id = UUID.randomUUID().toString();
        assertTrue(DirectBackup.eligible("/api/backup/status", "GET"));
        assertTrue(DirectBackup.eligible("/api/backup/uploads/" + id + "/chunks?offset=262144", "POST"));
        assertFalse(DirectBackup.eligible("/api/backup/status", "POST"));
        assertFalse(DirectBackup.eligible("/api/backup/uploads/" + id + "/chunks?offset=1&x=2", "POST"));
        assertFalse(DirectBackup.eligible("/api/library", "GET"));
    }

    @Test public void failuresSetStateAndRetryByStatus() throws Exception {
        Settings.set(app, "policy", "{\"enabled\":true}");
        assertFalse(BackupJob.recordFailure(app, new Api.Failure(403, "Backup is blocked for this device.")));
        assertEquals("attention", BackupProgress.read(app).optString("state"));
        assertFalse(BackupJob.recordFailure(app, new Api.Failure(423, "Locked.")));
        assertTrue(BackupJob.recordFailure(app, new Api.Failure(500, "Busy.")));
        assertEquals("waiting", BackupProgress.read(app).optString("state"));
        assertTrue(BackupJob.recordFailure(app, new java.net.ConnectException("failed to connect")));
        assertEquals("Cannot reach your home server. Waiting to retry when the connection returns.", Settings.get(app, "status", ""));
        assertTrue(Settings.policy(app).optBoolean("enabled"));
        assertFalse(BackupJob.recordFailure(app, new Api.Failure(401, "Unknown device.")));
        assertEquals("disconnected", BackupProgress.read(app).optString("state"));
        assertFalse(Settings.policy(app).optBoolean("enabled"));
    }

    @Test public void scheduleKeepsOrReplacesThePeriodicJob() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Settings.set(app, "token", "paired");
        Settings.set(app, "policy", "{\"enabled\":true}");
        BackupJob.schedule(app, false);
        JobInfo periodic = scheduler.getPendingJob(1001);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, periodic.getNetworkType());
        assertNull(scheduler.getPendingJob(1002));
        BackupJob.schedule(app, false);
        assertSame(periodic, scheduler.getPendingJob(1001));
        assertTrue(BackupJob.acquire());
        Settings.set(app, "policy", "{\"enabled\":true,\"allowMetered\":true}");
        BackupJob.schedule(app, true);
        BackupJob.release();
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob(1001).getNetworkType());
        assertNull(scheduler.getPendingJob(1002));
        BackupJob.schedule(app, true);
        assertNotNull(scheduler.getPendingJob(1002));
        Settings.set(app, "policy", "{\"enabled\":false}");
        BackupJob.schedule(app, false);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        assertEquals("paused", BackupProgress.read(app).optString("state"));
    }

    @Test public void progressBelongsToItsOwnerAndKeepsEightRecent() throws Exception {
        Settings.set(app, "server", "http://home");
        for (int index = 0; index < 10; index++) BackupProgress.completed(app, "file" + index, index, 9 - index, index + 1);
        JSONArray recent = BackupProgress.read(app).getJSONArray("recent");
        assertEquals(8, recent.length());
        assertEquals("file9", recent.getJSONObject(0).getString("name"));
        assertEquals("file2", recent.getJSONObject(7).getString("name"));
        assertEquals(10, BackupProgress.read(app).getLong("completedThisCheck"));
        Settings.set(app, "server", "http://other");
        assertEquals(0, BackupProgress.read(app).length());
    }

    @Test public void invitationsAreCheckedBeforeUse() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        JSONObject valid = new JSONObject().put("format", "mv-home-invitation").put("version", 1).put("token", "t".repeat(43))
            .put("serverId", UUID.randomUUID().toString()).put("server", "https://home.example").put("expires", System.currentTimeMillis() + 60_000).put("webUrl", "https://home.example/invite");
        assertEquals("https://home.example", InvitationFiles.read(activity, MainActivityTest.link(valid)).getString("server"));
        assertEquals("https://home.example", InvitationFiles.read(activity, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file(valid.toString()))).getString("server"));
        assertNull(InvitationFiles.read(activity, new Intent(Intent.ACTION_MAIN)));
        for (Object[] bad : new Object[][]{
                {MainActivityTest.link(new JSONObject(valid.toString()).put("expires", 1)), "This invitation has expired. Ask for a new invitation."},
                {MainActivityTest.link(new JSONObject(valid.toString()).put("version", 2)), "This is not a valid MV Home invitation."},
                {MainActivityTest.link(new JSONObject(valid.toString()).put("server", "http://home.example")), "Use HTTPS for a server outside your private network."},
                {new Intent(Intent.ACTION_VIEW, file(" ".repeat(16 * 1024 + 1))), "This invitation file is too large."},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("https://home.example/invite")), "Open a MV Home invitation link or connection file."}}) {
            try { InvitationFiles.read(activity, (Intent) bad[0]); fail(); } catch (IOException expected) { assertEquals(bad[1], expected.getMessage()); }
        }
    }

    private Uri file(String text) throws Exception {
        File folder = new File(app.getCacheDir(), "invitations");
        folder.mkdirs();
        String name = UUID.randomUUID() + ".mvhome";
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.parse("content://home.thuis.app.share/invites/" + name);
    }

    @Test public void libraryServesOnlyAllowedRoutesAndPlainRanges() throws Exception {
        String media = "https://home.example/api/media/" + UUID.randomUUID() + "/file";
        assertNull(LibraryTransport.intercept(app, MainActivityTest.request("https://home.example/api/backup/status", "GET", null)));
        assertNull(LibraryTransport.intercept(app, MainActivityTest.request("https://home.example/x/../api/library", "GET", null)));
        assertNull(LibraryTransport.intercept(app, MainActivityTest.request(media, "POST", null)));
        assertEquals(416, LibraryTransport.intercept(app, MainActivityTest.request(media, "GET", "bytes=-500")).getStatusCode());
        assertEquals(416, LibraryTransport.intercept(app, MainActivityTest.request(media, "GET", "bytes=9-3")).getStatusCode());
        assertTrue(LibraryRoutes.allowed("/api/media/" + UUID.randomUUID() + "/thumbnail?size=2"));
        assertFalse(LibraryRoutes.allowed("//evil.example/api/library"));
    }
}
