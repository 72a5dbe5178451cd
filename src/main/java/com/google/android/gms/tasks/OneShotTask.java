package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.concurrent.GuardedBy;

public final class OneShotTask<TResult> extends Task<TResult> {
    private final ListenerQueue<TResult> b = new ListenerQueue<>();
    private final Object a = new Object();
    @GuardedBy("mLock")
    private boolean c;
    @GuardedBy("mLock")
    private TResult d;
    @GuardedBy("mLock")
    private Exception e;

    OneShotTask() {
    }

    @GuardedBy("mLock")
    private final void a() {
        Preconditions.checkState(!this.c, "Task is already complete");
    }

    /**
     * Completion is one-shot. The check, the flag c and the outcome are set inside one lock on a,
     * so of two racing completions only one records its value.
     */
    public final void a(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.a) {
            a();
            this.c = true;
            this.e = exception;
        }
        // b.flush() is reached only after the lock is released, with c already true.
        this.b.flush();
    }

    public final void a(TResult result) {
        synchronized (this.a) {
            a();
            this.c = true;
            this.d = result;
        }
        this.b.flush();
    }

    /**
     * Unlike a(Exception), a later call returns false and leaves the first outcome in place.
     */
    public final boolean b(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.flush();
        return true;
    }

    public final boolean b(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.d = result;
        }
        this.b.flush();
        return true;
    }
}
