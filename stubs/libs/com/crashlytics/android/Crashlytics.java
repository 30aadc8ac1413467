// Stand-in for com.crashlytics.android.Crashlytics (crash reporting kit, not served by any registry). The app
// only creates it and hands it to Fabric.with; this stand-in reports no crashes.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
