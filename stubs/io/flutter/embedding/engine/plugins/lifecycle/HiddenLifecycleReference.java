// Stand-in for the Flutter embedding's HiddenLifecycleReference (host program, not rebuilt).
package io.flutter.embedding.engine.plugins.lifecycle;

import unnamed.ActivityLifecycle;

/** Holds the activity lifecycle for plug-ins that reach it through the binding. */
public class HiddenLifecycleReference {
    public final ActivityLifecycle lifecycle;

    public HiddenLifecycleReference(ActivityLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
