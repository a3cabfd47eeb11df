/*
 * Creates one CentralManager per engine attachment and registers it as the handler on the engine's
 * messenger; activity attachment then lends the manager an activity and routes permission results
 * to it.
 */
package ble.pigeon

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** The class that the Flutter engine loads: it serves the central manager on the engine's messenger. */
class BlePlugin : FlutterPlugin, ActivityAware {
    private lateinit var manager: CentralManager

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        manager = CentralManager(binding.applicationContext)
        CentralManagerHost.setUp(binding.binaryMessenger, manager)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null clears the handlers, so calls on these channels go unanswered after
        // detaching.
        CentralManagerHost.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Needs onAttachedToEngine to have run first, since manager is lateinit.
        manager.activity = binding.activity
        binding.addRequestPermissionsResultListener(manager)
    }

    override fun onDetachedFromActivity() {
        manager.activity = null
    }
}
