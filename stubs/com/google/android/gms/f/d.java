// Stand-in for the Play services completion queue of a task: a() wakes whoever waits on it.
package com.google.android.gms.f;

final class d<TResult> {
    final synchronized void a() {
        notifyAll();
    }
}
