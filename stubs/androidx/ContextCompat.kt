package androidx.core.content

import android.content.Context
import android.content.Intent

/** Stand-in for androidx.core.content.ContextCompat (only startForegroundService; minSdk is 26). */
object ContextCompat {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
