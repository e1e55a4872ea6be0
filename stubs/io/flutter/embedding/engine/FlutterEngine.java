// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, served by no registry): only the members this project calls.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/** The engine of one Flutter screen: its messenger and its plug-ins, attached to that screen's activity. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final ActivityPluginBinding activityBinding;
    private final PluginRegistry plugins;

    public FlutterEngine(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dartExecutor), activityBinding);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
