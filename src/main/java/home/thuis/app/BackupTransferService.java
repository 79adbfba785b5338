/*
 * Runs an already-started backup transfer as a foreground data-sync service. `start` checks the
 * connection, policy and network before asking Android to start the service. `onStartCommand`
 * promotes the service, cancels the app's scheduled jobs and launches one worker thread. The
 * worker takes the `BackupJob` lock and runs `BackupEngine` in a loop, holding a timed wake lock
 * per pass and pausing between retries. A main-thread runnable redraws the notification from
 * `BackupProgress` every two seconds. The shared `stop` flag, `worker` and `wake` let `onTimeout`
 * and `onDestroy` end the worker, whose finally block releases the locks, removes the notification
 * and reschedules the job.
 */
package home.thuis.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Keeps an already-started transfer alive if a user leaves the visible app.
public final class BackupTransferService extends Service {
    private static final String CHANNEL = "mv-home-backup";
    /**
     * Notification id shared by `startForeground` and the `notify` in `update`, so each refresh
     * replaces the foreground notification instead of adding one.
     */
    private static final int NOTIFICATION = 2101;

    /**
     * Set by `onTimeout` and `onDestroy`. It is read by the worker loop, by `update`, and by
     * `BackupEngine`, which receives the same instance so a running pass can see it.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null once a worker has been started, which keeps one worker per service instance. It is
     * not cleared when the thread ends; the service stops itself instead.
     */
    private Thread worker;
    /**
     * Created on the worker thread and also released from `onDestroy`.
     */
    private PowerManager.WakeLock wake;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Returns true only when Android accepted the foreground start. It returns false when not
     * connected, disabled, offline, or metered without `allowMetered`. For example, transport
     * "metered" with `allowMetered` absent returns false before any start is attempted.
     */
    static boolean start(Context context) {
        if (!Settings.connected(context) || !Settings.policy(context).optBoolean("enabled", false)) return false;
        String transport = Api.network(context);
        if (transport.equals("offline") || (transport.equals("metered") && !Settings.policy(context).optBoolean("allowMetered", false))) return false;
        try {
            context.startForegroundService(new Intent(context, BackupTransferService.class));
            return true;
        } catch (IllegalStateException | SecurityException denied) {
            // User/OEM background restrictions are honored; background scheduling picks the transfer up later.
            Log.i("MVHomeBackup", "Active transfer deferred to Android background scheduling.");
            return false;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every default-network change, including capability changes, goes to
        // `DirectBackup.networkChanged`. The worker later reads
        // `DirectBackup.recentlyChangedNetwork` to choose a fast retry.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { DirectBackup.networkChanged(BackupTransferService.this); }
            @Override public void onLost(Network network) { DirectBackup.networkChanged(BackupTransferService.this); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { DirectBackup.networkChanged(BackupTransferService.this); }
        };
        // If registration fails the callback is set to null, so `onDestroy` skips unregistering
        // it.
        try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) { networkCallback = null; }
        // The channel must exist before `startForeground` posts to it. Low importance keeps the
        // repeated progress updates quiet.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Automatic backup", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Progress while your chosen files are being backed up.");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Rebuilt from saved `BackupProgress` on every call, so it shows whatever the worker or engine
     * last wrote.
     */
    private Notification notification() {
        JSONObject progress = BackupProgress.read(this);
        String state = BackupProgress.displayState(this, progress);
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("MV Home · " + BackupProgress.title(state)).setContentText(BackupProgress.counts(progress))
            .setContentIntent(intent).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_PROGRESS);
        // Only the uploading and preparing states show a percentage out of 100; every other state
        // shows an indeterminate bar.
        if (state.equals("uploading") || state.equals("preparing")) builder.setProgress(100, BackupProgress.percent(progress), false);
        else builder.setProgress(0, 0, true);
        return builder.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the policy and worker checks, so every start command promotes the
        // service, as startForegroundService requires, and refreshes the notification.
        startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // When disconnected or disabled, the service stops right after the required promotion.
        if (!Settings.connected(this) || !Settings.policy(this).optBoolean("enabled", false)) { stopSelf(); return START_NOT_STICKY; }
        // A repeat start while a worker exists only refreshes the notification above.
        if (worker != null) return START_NOT_STICKY;
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancelAll();
        handler.post(update);
        worker = new Thread(() -> {
            boolean locked = false;
            try {
                // Polls the `BackupJob` lock every 250 ms for up to 90 seconds. On timeout the
                // worker returns with `locked` false, so the finally block does not release a lock
                // it never held.
                long lockDeadline = System.currentTimeMillis() + 90_000;
                while (!stop.get() && !(locked = BackupJob.acquire())) {
                    if (System.currentTimeMillis() > lockDeadline) return;
                    Thread.sleep(250);
                }
                // Also covers leaving the wait loop because `stop` was set, whether or not the
                // lock was obtained at the same moment.
                if (!locked || stop.get()) return;
                BackupJob.schedule(this, false);
                Log.i("MVHomeBackup", "Active backup transfer started.");
                wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MVHome:Backup");
                // Not reference-counted, so the single release after each pass frees it however
                // many times `acquire` ran.
                wake.setReferenceCounted(false);
                boolean afterNetworkChange = false;
                int failures = 0;
                do {
                    BatteryManager battery = (BatteryManager) getSystemService(BATTERY_SERVICE);
                    int level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    boolean charging = battery.isCharging();
                    // Throws to the outer catch, which records the failure and ends the worker.
                    // For example, 15% and not charging stops; 16% or charging continues; a
                    // negative (unknown) level is ignored.
                    if (level >= 0 && level <= 15 && !charging) throw new IOException("Waiting for charging or a higher battery level.");
                    // The 8-minute timeout bounds each pass if a release were missed; the inner
                    // finally releases it after every run.
                    wake.acquire(8 * 60_000L);
                    // Captured before the run so a network switch during it can be detected
                    // afterward.
                    String beforeNetwork = ServerConnection.networkKey(this);
                    boolean retryFast = false;
                    try {
                        new BackupEngine(this, stop, afterNetworkChange).run();
                        afterNetworkChange = false; failures = 0;
                    } catch (Exception failed) {
                        // Stop or interruption is rethrown to the outer handlers, ending the
                        // worker instead of retrying.
                        if (stop.get() || failed instanceof InterruptedException) throw failed;
                        // Retries fast if the network changed recently or its key differs from the
                        // one taken before the run.
                        retryFast = DirectBackup.recentlyChangedNetwork()
                            || !beforeNetwork.equals(ServerConnection.networkKey(this));
                        boolean recorded = BackupJob.recordFailure(this, failed);
                        Log.w("MVHomeBackup", "Active backup waiting (" + failed.getClass().getSimpleName() + ").");
                        // Ends the worker if `recordFailure` returns false or on the third
                        // consecutive failure. A successful run resets `failures` to zero.
                        if (!recorded || ++failures >= 3) return;
                        afterNetworkChange = retryFast;
                    } finally {
                        if (wake.isHeld()) wake.release();
                    }
                    // Pauses 1.5 s after a network change, otherwise 65 s, before the next pass.
                    if (failures != 0) Thread.sleep(retryFast ? 1_500 : 65_000);
                    else {
                        // Run again only while the engine reports pending work in the waiting state.
                        JSONObject current = BackupProgress.read(this);
                        // For example, state "waiting" with pending 4 loops again; any other
                        // state, or pending 0, ends the worker.
                        if (!"waiting".equals(current.optString("state")) || current.optLong("pending") == 0) return;
                    }
                } while (!stop.get() && Settings.policy(this).optBoolean("enabled", false));
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            } catch (Exception failed) {
                BackupJob.recordFailure(this, failed);
                Log.w("MVHomeBackup", "Active backup waiting (" + failed.getClass().getSimpleName() + ").");
            } finally {
                // Runs on every exit path. Here `wake` may still be null if the worker never got
                // past the lock wait.
                if (wake != null && wake.isHeld()) wake.release();
                if (locked) BackupJob.release();
                // Service calls are posted to the main thread; removing `update` first stops it
                // from re-posting the notification after it is removed.
                handler.post(() -> { handler.removeCallbacks(update); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
                BackupJob.schedule(this, false);
            }
        }, "MVHomeActiveBackup");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Called when Android's foreground-service time limit ends. It saves a waiting state for the
     * notification and next run, signals and interrupts the worker, and leaves the foreground.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        // Never restart the foreground service from this callback.
        BackupProgress.state(this, "waiting", "Android ended this active upload window. Saved progress will resume automatically.");
        stop.set(true);
        if (worker != null) worker.interrupt();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Re-posts itself every 2 s on the main looper until `stop` is set or a callback removes it.
     */
    private final Runnable update = new Runnable() {
        @Override public void run() {
            if (stop.get()) return;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification());
            handler.postDelayed(this, 2_000);
        }
    };

    /**
     * Started only; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The worker's own finally block still releases the `BackupJob` lock and reschedules after the
     * interrupt sent here.
     */
    @Override public void onDestroy() {
        if (networkCallback != null) try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
        stop.set(true); handler.removeCallbacks(update); if (worker != null) worker.interrupt();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
