// Stand-in for the crash reporting kit handed to io.fabric.sdk.android.Fabric at start-up.
package com.crashlytics.android;

/**
 * Empty here; the real kit extends Fabric's Kit.
 */
public final class Crashlytics {
}
