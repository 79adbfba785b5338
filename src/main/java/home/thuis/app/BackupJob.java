/*
 * A JobService that runs BackupEngine on a worker thread for three job ids: 1001 runs every 15
 * minutes, 1002 is a one-off run soon after a request, and 1003 fires on media changes. A static
 * busy flag allows only one run at a time across all ids. An overlapping start returns false, and
 * if the skipped start was the media watcher, that is remembered so the watcher is registered
 * again after the run. The worker passes the job's network to Api through a shared holder that
 * onNetworkChanged updates. Failures become status text and progress state, and decide whether the
 * system retries.
 */
package home.thuis.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Network;
import android.provider.MediaStore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class BackupJob extends JobService {
    /**
     * Per-instance flag passed to BackupEngine; onStopJob sets it to ask the run to end.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Static, so it is shared by every service instance and by the static scheduling helpers.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    private static final AtomicBoolean mediaDropped = new AtomicBoolean(false);
    private Thread worker;
    /**
     * Volatile because onNetworkChanged reads it on the main thread while the worker runs.
     */
    private volatile AtomicReference<Network> runningNetwork;
    private int runningJob = -1;
    static boolean isBusy() { return busy.get(); }
    static boolean acquire() { return busy.compareAndSet(false, true); }
    static void release() { busy.set(false); }
    /**
     * Returns whether the system should retry. A 401 marks the device disconnected, disables
     * automatic backup in the stored policy and stops retries. A 403 ("attention") and a 423
     * ("waiting") also stop retries. Any other status, and any non-HTTP error, records a message
     * and retries. For example, Failure(423, "Busy") stores "Busy" with state "waiting" and
     * returns false.
     */
    static boolean recordFailure(Context context, Exception error) {
        boolean retry = true;
        if (error instanceof Api.Failure) {
            Api.Failure failure = (Api.Failure) error;
            String failureMessage = failure.status == 401 ? "This device was disconnected. Reconnect it in the app." : failure.getMessage();
            Settings.status(context, failureMessage);
            String failureState = failure.status == 401 ? "disconnected" : failure.status == 403 ? "attention" : "waiting";
            BackupProgress.state(context, failureState, failureMessage);
            if (failure.status == 401) {
                retry = false;
                JSONObject policy = Settings.policy(context);
                // If the JSON update fails, the policy is left unchanged, but the disconnected
                // state is still recorded above.
                try { policy.put("enabled", false); Settings.set(context, "policy", policy.toString()); }
                catch (Exception ignored) {}
            } else if (failure.status == 403 || failure.status == 423) retry = false;
        } else {
            String message = Api.readableError(error);
            Settings.status(context, message);
            BackupProgress.state(context, "waiting", message);
        }
        return retry;
    }

    static void schedule(Context context, boolean immediate) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        JSONObject policy = Settings.policy(context);
        // With no connected device or a disabled policy, every pending job of this app is
        // cancelled and the stored state explains why.
        if (!Settings.connected(context) || !policy.optBoolean("enabled", false)) {
            scheduler.cancelAll();
            BackupProgress.state(context, Settings.connected(context) ? "paused" : "disconnected",
                Settings.connected(context) ? "Automatic backup is paused." : "Connect this phone to start automatic backup.");
            return;
        }
        ComponentName component = new ComponentName(context, BackupJob.class);
        int requiredNetwork = policy.optBoolean("allowMetered", false) ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED;
        JobInfo existingPeriodic = scheduler.getPendingJob(1001);
        // Scheduling an existing id replaces the pending job, so the periodic job is scheduled
        // only when it is missing or needs a different network type.
        if (existingPeriodic == null || existingPeriodic.getNetworkType() != requiredNetwork) {
            scheduler.schedule(new JobInfo.Builder(1001, component)
                .setRequiredNetworkType(requiredNetwork)
                .setRequiresBatteryNotLow(true)
                .setPersisted(true)
                .setPeriodic(15 * 60_000L)
                .build());
        }
        // Skipped while a run holds busy. It waits at least 1 s, and when jobFinished asks for a
        // retry it backs off exponentially from 30 s.
        if (immediate && !busy.get()) scheduler.schedule(new JobInfo.Builder(1002, component)
            .setRequiredNetworkType(requiredNetwork)
            .setRequiresBatteryNotLow(true)
            .setMinimumLatency(1000)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build());
        watch(context);
    }

    static boolean watch(Context context) {
        // Nothing is registered while a run is active, since scheduling the running id would stop
        // it.
        if (busy.get() || !Settings.connected(context) || !Settings.policy(context).optBoolean("enabled", false)) return false;
        JobInfo.Builder watcher = new JobInfo.Builder(1003, new ComponentName(context, BackupJob.class))
            .setRequiredNetworkType(Settings.policy(context).optBoolean("allowMetered", false)
                ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setTriggerContentUpdateDelay(30_000)
            .setTriggerContentMaxDelay(120_000);
        int watched = 0;
        JSONObject include = Settings.policy(context).optJSONObject("include");
        // A media type is watched only when the policy includes it and MainActivity.has allows it.
        if (include != null && include.optBoolean("image") && MainActivity.has(context, "image")) {
            watcher.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS)); watched++;
        }
        if (include != null && include.optBoolean("video") && MainActivity.has(context, "video")) {
            watcher.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS)); watched++;
        }
        if (include != null && include.optBoolean("audio") && MainActivity.has(context, "audio")) {
            watcher.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS)); watched++;
        }
        // With no media type qualifying, no watcher is scheduled and false is returned.
        if (watched == 0) return false;
        return ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).schedule(watcher.build()) == JobScheduler.RESULT_SUCCESS;
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Returning false tells the system nothing is running, so a job that overlaps an active
        // run is dropped. A dropped media job is registered again when the active run ends.
        if (!acquire()) { if (params.getJobId() == 1003) mediaDropped.set(true); return false; }
        stop.set(false);
        // The holder starts with the network the system granted to this job.
        AtomicReference<Network> holder = new AtomicReference<>(params.getNetwork());
        runningNetwork = holder;
        runningJob = params.getJobId();
        worker = new Thread(() -> {
            boolean retry = false;
            // Every Api call that BackupEngine makes on this thread now uses the job's network.
            Api.useJobNetwork(holder);
            try { new BackupEngine(this, stop).run(); }
            catch (Exception error) { retry = recordFailure(this, error); }
            finally {
                // The holder is cleared before busy is released, so the next run starts with a
                // fresh network.
                Api.useJobNetwork(null);
                release();
                // If onStopJob already ran, nothing more happens here; its true return already
                // asked the system to reschedule.
                if (!stop.get()) {
                    // Finished before the watcher is registered again, since scheduling a running
                    // id would stop it.
                    jobFinished(params, retry);
                    if (!retry && (mediaDropped.getAndSet(false) || params.getJobId() == 1003)) watch(this);
                    JSONObject progress = BackupProgress.read(this);
                    // A run that ends without a retry but still has pending items in the "waiting"
                    // state gets an immediate follow-up job.
                    if (!retry && progress.optLong("pending") > 0 && "waiting".equals(progress.optString("state")))
                        schedule(this, true);
                }
            }
        }, "ThuisBackup");
        worker.start();
        return true;
    }

    @Override
    public void onNetworkChanged(JobParameters params) {
        AtomicReference<Network> holder = runningNetwork;
        // Only the job currently running may swap the network, so a callback for another id is
        // ignored.
        if (holder != null && runningJob == params.getJobId()) holder.set(params.getNetwork());
    }

    @Override public boolean onStopJob(JobParameters params) {
        stop.set(true);
        // Interrupting the thread breaks any blocking waits, so the engine can notice the stop
        // flag.
        if (worker != null) worker.interrupt();
        BackupProgress.state(this, Settings.policy(this).optBoolean("enabled", false) ? "waiting" : "paused",
            "Android paused this background window. Saved progress will resume automatically.");
        return true;
    }
}
