// Stand-in (not app code) for Android's own androidx library, which the registries here do not serve.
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
