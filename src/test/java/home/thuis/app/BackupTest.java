/*
 * Robolectric tests of the scheduled job, the foreground service, low-battery handling, resumed
 * uploads and boot scheduling. Before each test Host starts a server and connects the app to it,
 * and after each test the server is stopped. Media is added with Host.media and the policy with
 * Host.policy, and results are checked through Host.library(), the stored BackupProgress and the
 * JobScheduler's pending jobs.
 */
package home.thuis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import home.thuis.stub.Device;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Context app;

    @Before public void start() throws Exception { app = Host.start(); Host.connect(); }
    @After public void stop() { Host.server.stop(); }

    private JobScheduler scheduler() { return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE); }

    /**
     * Builds parameters for the given job id on the currently active network; all other fields are
     * null, zero or false.
     */
    private JobParameters params(int id) {
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null,
            ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork());
    }

    /**
     * onStartJob must return true, meaning work continues after it returns; the helper then waits
     * until the job reports itself finished.
     */
    private BackupJob runJob(int id) throws Exception {
        BackupJob job = Robolectric.buildService(BackupJob.class).create().get();
        assertTrue(job.onStartJob(params(id)));
        Device.await(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    @Test public void backgroundJobBacksUpChosenMediaOnce() throws Exception {
        // 600000 bytes take three chunks of 262144, 262144 and 75712; the video is added but its
        // type is not in the policy.
        byte[] photo = Host.media("images", "beach.jpg", 600_000), song = Host.media("audio", "song.mp3", 1000);
        Host.media("video", "clip.mp4", 2000);
        Host.policy(true, "image", "audio");
        BackupJob.schedule(app, true);
        // Scheduling with the flag set leaves all three job ids pending.
        assertNotNull(scheduler().getPendingJob(1001));
        assertNotNull(scheduler().getPendingJob(1002));
        assertNotNull(scheduler().getPendingJob(1003));
        // One run uploads both chosen files and asks for no reschedule.
        assertFalse(shadowOf(runJob(1002)).getIsRescheduleNeeded());
        Map<String, byte[]> library = Host.library();
        // Two entries shows the video was left out.
        assertEquals(2, library.size());
        assertArrayEquals(photo, library.get("beach.jpg"));
        assertArrayEquals(song, library.get("song.mp3"));
        assertEquals("idle", BackupProgress.read(app).optString("state"));
        // A media change that fires while the periodic run holds the lock is dropped (Android has
        // already taken the one-shot watcher); the watcher is registered again when the run ends.
        scheduler().cancel(1003);
        BackupJob periodic = Robolectric.buildService(BackupJob.class).create().get();
        assertTrue(periodic.onStartJob(params(1001)));
        // A second start while the periodic run holds the lock returns false.
        assertFalse(Robolectric.buildService(BackupJob.class).create().get().onStartJob(params(1003)));
        Device.await(() -> shadowOf(periodic).getIsJobFinished() && scheduler().getPendingJob(1003) != null);
        assertEquals(2, Host.library().size());
        // The periodic run found nothing new, so it completed no files.
        assertEquals(0, BackupProgress.read(app).optLong("completedThisCheck"));
        // A token the server no longer knows disconnects the phone and turns backup off.
        Settings.set(app, "token", "revoked");
        // A failed token still reports no reschedule; the job ends in the disconnected state.
        assertFalse(shadowOf(runJob(1001)).getIsRescheduleNeeded());
        assertEquals("disconnected", BackupProgress.read(app).optString("state"));
        assertFalse(Settings.policy(app).optBoolean("enabled"));
    }

    @Test public void backUpNowRunsInTheForegroundService() throws Exception {
        // 300000 bytes take two chunks of 262144 and 37856.
        byte[] clip = Host.media("video", "clip.mp4", 300_000);
        Host.policy(true, "video");
        assertTrue(BackupTransferService.start(app));
        // The intent from start() is delivered to the service built below.
        Intent started = shadowOf(Host.app).getNextStartedService();
        // A run already holds the lock, so the notification shows its progress first.
        assertTrue(BackupJob.acquire());
        BackupProgress.begin(app, 4);
        BackupProgress.inventory(app, 2, true);
        // 4 done, 2 left and 3 of 12 bytes, which gives the 25 percent progress asserted below.
        BackupProgress.file(app, "uploading", "a.jpg", 3, 12, true);
        ServiceController<BackupTransferService> service = Robolectric.buildService(BackupTransferService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("MV Home · Uploading", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("4 backed up · 2 left", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(25, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // Releasing the lock lets the service's own pass run and upload the clip.
        BackupJob.release();
        Device.await(() -> "idle".equals(BackupProgress.read(app).optString("state")) && !BackupJob.isBusy());
        assertArrayEquals(clip, Host.library().get("clip.mp4"));
        // Android's time limit leaves the rest waiting.
        service.get().onTimeout(1, 0);
        assertEquals("waiting", BackupProgress.read(app).optString("state"));
        // A start command that arrives after backup was turned off still goes to the foreground
        // before the service stops, as startForegroundService requires.
        Host.policy(false);
        // Built with no intent and with backup turned off.
        ServiceController<BackupTransferService> late = Robolectric.buildService(BackupTransferService.class).create().startCommand(0, 2);
        assertNotNull(shadowOf(late.get()).getLastForegroundNotification());
        assertTrue(shadowOf(late.get()).isStoppedBySelf());
    }

    @Test public void lowBatteryStopsThePass() throws Exception {
        Host.media("images", "a.jpg", 100);
        Host.policy(true, "image");
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // 10 percent and not charging is low enough to stop the pass before any upload.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        shadowOf(battery).setIsCharging(false);
        assertTrue(BackupTransferService.start(app));
        Robolectric.buildService(BackupTransferService.class, shadowOf(Host.app).getNextStartedService()).create().startCommand(0, 1);
        Device.await(() -> BackupProgress.read(app).optString("message").equals("Waiting for charging or a higher battery level."));
        assertTrue(Host.library().isEmpty());
    }

    @Test public void stoppedRunResumesFromTheServersOffset() throws Exception {
        // 12 MiB is 48 chunks of 256 KiB, so the pass is still running when it is stopped.
        byte[] movie = Host.media("video", "movie.mp4", 12 * 1024 * 1024);
        Host.policy(true, "video");
        AtomicBoolean stop = new AtomicBoolean();
        File uploads = Host.data.resolve("uploads").toFile();
        // Runs the pass on its own thread so the test can set stop while it uploads.
        Thread first = new Thread(() -> { try { new BackupEngine(app, stop).run(); } catch (Exception error) { throw new RuntimeException(error); } });
        first.start();
        // Waits for a single partial upload file holding some bytes on the server side.
        Device.await(() -> uploads.listFiles().length == 1 && uploads.listFiles()[0].length() > 0);
        stop.set(true);
        first.join();
        File part = uploads.listFiles()[0];
        assertTrue(part.length() < movie.length);
        assertEquals("waiting", BackupProgress.read(app).optString("state"));
        // The stopped pass left the file counted as pending.
        assertEquals(1, BackupProgress.read(app).optLong("pending"));
        // A fresh flag lets the second pass resume the saved upload id.
        new BackupEngine(app, new AtomicBoolean()).run();
        // The cut-off upload itself was finished: no second upload was started from zero.
        assertFalse(part.exists());
        assertEquals(0, uploads.listFiles().length);
        assertArrayEquals(movie, Host.library().get("movie.mp4"));
    }

    /**
     * A boot broadcast schedules the periodic job while backup is enabled and leaves no pending
     * jobs once it is disabled.
     */
    @Test public void bootSchedulesOrCancels() throws Exception {
        Host.policy(true, "image");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Device.await(() -> scheduler().getPendingJob(1001) != null);
        Host.policy(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Device.await(() -> scheduler().getAllPendingJobs().isEmpty());
    }
}
