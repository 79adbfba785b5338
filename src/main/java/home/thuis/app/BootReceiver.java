package home.thuis.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Re-schedules the backup job after a device restart or app update.
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        BackupJob.schedule(context, false);
        // Boot only reschedules; an active transfer is also attempted after an app update.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) BackupTransferService.start(context);
    }
}
