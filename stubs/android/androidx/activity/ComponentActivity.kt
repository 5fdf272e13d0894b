// Stand-in for androidx.activity's ComponentActivity (served only as an AAR tied to Compose for
// Android): an Activity that is a LifecycleOwner, keeps what setContent gave for the host to draw,
// and hands activity results back to the launcher that asked for them.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    var content: (@Composable () -> Unit)? = null
    internal val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    internal var nextRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE) }
    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() { registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY); super.onDestroy() }

    @Deprecated("Results go to the launcher that asked")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }
}
