// Stand-in for androidx.activity.compose (served only as an AAR tied to Compose for Android):
// setContent keeps the content for the host to draw (on a device a ComposeView, here Compose's
// desktop test host), with LocalActivity provided; launchers start an activity for a result and
// get it back through ComponentActivity.
package androidx.activity.compose

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

val LocalActivity = staticCompositionLocalOf<Activity?> { null }

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalActivity provides this) { content() } }
}

class ManagedActivityResultLauncher<I, O>(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    internal val requestCode: Int,
) {
    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalActivity.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(contract) { ManagedActivityResultLauncher(activity, contract, activity.nextRequestCode++) }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = { code, data -> currentOnResult.value(contract.parseResult(code, data)) }
        onDispose { activity.resultCallbacks.remove(launcher.requestCode) }
    }
    return launcher
}
