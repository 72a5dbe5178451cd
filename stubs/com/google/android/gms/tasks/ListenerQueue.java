// Stand-in for the Play services queue of a task's completion listeners: flush() wakes whoever waits on it.
package com.google.android.gms.tasks;

final class ListenerQueue<TResult> {
    /**
     * Runs no listeners, unlike the real queue's flush.
     */
    final synchronized void flush() {
        notifyAll();
    }
}
