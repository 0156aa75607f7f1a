// Stand-in for support-v4's WakefulBroadcastReceiver (newer than the served r7 jar): starts a
// service while holding a wake lock, which the service lets go with completeWakefulIntent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "wakeful_broadcast_receiver.wake_lock_id";
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks_ = new SparseArray<PowerManager.WakeLock>();
    private static int nextId_ = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks_) {
            // The counter is not reset to 1 after it overflows here, unlike support-v4, which
            // wraps it back to 1 once it passes the int range.
            int id = nextId_++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            if (service != null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "wakeful:" + service.flattenToShortString());
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                wakeLocks_.put(id, wakeLock);
            }
            return service;
        }
    }

    /** Returns false for an intent that was not started by startWakefulService. */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks_) {
            PowerManager.WakeLock wakeLock = wakeLocks_.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks_.remove(id);
            }
            return true;
        }
    }
}
