// Stand-in for the Flutter engine's PluginRegistry: only the permission result listener that plug-ins implement.
package io.flutter.plugin.common

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        /** Returns true when this listener handled the result of [requestCode]. */
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
