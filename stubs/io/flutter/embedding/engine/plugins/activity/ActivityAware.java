// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, served by no registry): only the members this project calls.
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that is told of the activity its engine is attached to. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
