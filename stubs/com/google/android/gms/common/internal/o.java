// Stand-in for the Play services precondition checks that com.google.android.gms.f.e calls.
package com.google.android.gms.common.internal;

public final class o {
    public static void a(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
