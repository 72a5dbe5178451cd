// Stand-in for the Play services precondition checks that com.google.android.gms.tasks.OneShotTask calls.
package com.google.android.gms.common.internal;

public final class Preconditions {
    public static void checkState(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
