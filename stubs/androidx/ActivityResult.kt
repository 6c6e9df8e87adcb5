// Stand-in (not app code) for Android's own androidx library, which the registries here do not serve.
package androidx.activity.result

import android.content.Intent

/** Stand-in for androidx.activity.result.ActivityResult: the code and data an activity returned. */
class ActivityResult(val resultCode: Int, val data: Intent?)

/** Stand-in for androidx.activity.result.ActivityResultLauncher. */
abstract class ActivityResultLauncher<I> {
    /**
     * Only launch(input) exists here; androidx also has launch with options and unregister().
     */
    abstract fun launch(input: I)
}
