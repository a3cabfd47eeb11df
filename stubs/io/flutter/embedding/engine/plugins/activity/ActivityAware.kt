// Stand-in for the Flutter engine's ActivityAware: a plug-in that is told of the activity it runs in.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
