// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served by any registry): the base type of the
// kits handed to Fabric.with; only what the app's Fabric.with(this, new Crashlytics()) needs.
package io.fabric.sdk.android;

public abstract class Kit {
}
