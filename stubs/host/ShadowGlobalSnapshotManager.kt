// Host test harness (not app code): a Robolectric shadow that routes desktop Compose's snapshot
// notifications to Android's main looper, as Android's own GlobalSnapshotManager does.
package host

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Desktop Compose sends snapshot apply notifications on the AWT event thread (skiko's MainUIDispatcher).
 * Driving a scene from Robolectric's main thread at the same time deadlocks (two threads, two locks).
 * This shadow does what Android's GlobalSnapshotManager does instead: post to the main Looper.
 * Works because Robolectric instruments every androidx.* class, desktop Compose included.
 * Registered in src/test/resources/robolectric.properties (`shadows=host.ShadowGlobalSnapshotManager`).
 */
@Implements(className = "androidx.compose.ui.platform.GlobalSnapshotManager", isInAndroidSdk = false)
class ShadowGlobalSnapshotManager {
    @Implementation
    fun ensureStarted() {
        if (started.compareAndSet(false, true)) {
            val main = Handler(Looper.getMainLooper())
            Snapshot.registerGlobalWriteObserver {
                if (pending.compareAndSet(false, true)) {
                    main.post {
                        pending.set(false)
                        Snapshot.sendApplyNotifications()
                    }
                }
            }
        }
    }

    companion object {
        private val started = AtomicBoolean(false)
        private val pending = AtomicBoolean(false)

        @Resetter
        @JvmStatic
        fun reset() {
            pending.set(false) // queued posts are dropped when Robolectric resets the looper
        }
    }
}
