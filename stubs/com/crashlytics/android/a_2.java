// Stand-in for the crash reporting kit handed to a.a.a.a.c at start-up.
package com.crashlytics.android;

public final class a_2 {
}
