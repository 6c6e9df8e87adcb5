// Stand-in (not app code) for Android's own androidx library, which the registries here do not serve.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Stand-in for androidx.activity.compose.setContent. Nothing is attached to the window:
 * the content is kept on the activity (ComponentActivity.composeContent) so that a headless
 * desktop-Compose host (runComposeUiTest / ImageComposeScene) can show it.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
        ) {
            content()
        }
    }
}

/**
 * Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: registers once with the
 * activity of LocalContext, and always calls the latest [onResult].
 */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    // The launcher is never unregistered when it leaves the composition, unlike androidx, which
    // unregisters on dispose.
    return remember(activity) { activity.registerForActivityResult(contract) { current.value(it) } }
}
