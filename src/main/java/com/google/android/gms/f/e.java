package com.google.android.gms.f;

import com.google.android.gms.common.internal.o;

import javax.annotation.concurrent.GuardedBy;

public final class e<TResult> extends a_2<TResult> {
    private final d<TResult> b = new d<>();
    private final Object a = new Object();
    @GuardedBy("mLock")
    private boolean c;
    @GuardedBy("mLock")
    private TResult d;
    @GuardedBy("mLock")
    private Exception e;

    e() {
    }

    @GuardedBy("mLock")
    private final void a() {
        o.a(!this.c, "Task is already complete");
    }

    /**
     * Completion is one-shot. The check, the flag c and the outcome are set inside one lock on a,
     * so of two racing completions only one records its value.
     */
    public final void a(Exception exception) {
        o.a(exception, "Exception must not be null");
        synchronized (this.a) {
            a();
            this.c = true;
            this.e = exception;
        }
        // b.a() is reached only after the lock is released, with c already true.
        this.b.a();
    }

    public final void a(TResult result) {
        synchronized (this.a) {
            a();
            this.c = true;
            this.d = result;
        }
        this.b.a();
    }

    /**
     * Unlike a(Exception), a later call returns false and leaves the first outcome in place.
     */
    public final boolean b(Exception exception) {
        o.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.a();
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
        this.b.a();
        return true;
    }
}
