// Stand-in for the Flutter engine's ActivityPluginBinding: the activity a plug-in runs in, and the
// engine's delivery of that activity's permission results to the plug-ins' listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners += listener
    }

    /** What the engine does when the activity gets a permission result: the first listener that handles it wins. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        listeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
