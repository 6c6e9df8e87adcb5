// Stand-in (not app code) for Android's own androidx library, which the registries here do not serve.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Stand-in for androidx.activity.ComponentActivity (the real one is an AAR on Google's Maven).
 * It is a LifecycleOwner and ViewModelStoreOwner so that collectAsStateWithLifecycle and
 * NavHost work, and it keeps the content given to setContent so a headless host can show it.
 */
open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    // createUnsafe: no main-thread check (the desktop check would consult Dispatchers.Main = Swing EDT)
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore = ViewModelStore()

    /** What setContent {} was given, already wrapped with the activity's CompositionLocals. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    /** Registers [onResult] for [contract]: launch() starts the activity, its result comes back here. */
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ActivityResultLauncher<I> {
        // Unlike androidx, registering after ON_START is not refused. Codes count up from 0x1000
        // in registration order, so the second launcher gets 0x1001.
        val code = 0x1000 + resultCallbacks.size
        resultCallbacks[code] = { resultCode, data -> onResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = startActivityForResult(contract.createIntent(this@ComponentActivity, input), code)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewModelStore.clear()
        super.onDestroy()
    }
}
