/*
 * Holds the single outcome of a task, either a result or an exception, which is recorded at most
 * once and then announced to the queued listeners. Every completion method takes mLock to test
 * mComplete and set it together with mResult or mException. It then flushes mListenerQueue outside
 * the lock. The set methods throw when an outcome already exists, while the try methods report
 * that case by returning false.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.concurrent.GuardedBy;

public final class OneShotTask<TResult> extends Task<TResult> {
    /**
     * Listeners waiting for the outcome; the completion methods flush it only after they have
     * recorded an outcome.
     */
    private final ListenerQueue<TResult> mListenerQueue = new ListenerQueue<>();
    private final Object mLock = new Object();
    /**
     * Becomes true on the first completion and is never reset here, so every later set call throws
     * and every later try call returns false.
     */
    @GuardedBy("mLock")
    private boolean mComplete;
    @GuardedBy("mLock")
    private TResult mResult;
    @GuardedBy("mLock")
    private Exception mException;

    OneShotTask() {
    }

    /**
     * The caller must already hold mLock; the method throws the precondition failure when an
     * outcome exists, so the recorded result or exception is never overwritten.
     */
    @GuardedBy("mLock")
    private final void checkNotComplete() {
        Preconditions.checkState(!this.mComplete, "Task is already complete");
    }

    /**
     * Completion is one-shot. The check, the flag mComplete and the outcome are set inside one lock on mLock,
     * so of two racing completions only one records its value.
     */
    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.mLock) {
            checkNotComplete();
            this.mComplete = true;
            this.mException = exception;
        }
        // mListenerQueue.flush() is reached only after the lock is released, with mComplete already true.
        this.mListenerQueue.flush();
    }

    /**
     * Follows the same one-shot rule as setException, except that null is not checked: a null
     * result is recorded as the outcome.
     */
    public final void setResult(TResult result) {
        synchronized (this.mLock) {
            checkNotComplete();
            this.mComplete = true;
            this.mResult = result;
        }
        this.mListenerQueue.flush();
    }

    /**
     * Unlike setException, a later call returns false and leaves the first outcome in place.
     */
    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.mLock) {
            if (this.mComplete) {
                return false;
            }
            this.mComplete = true;
            this.mException = exception;
        }
        this.mListenerQueue.flush();
        return true;
    }

    public final boolean trySetResult(TResult result) {
        synchronized (this.mLock) {
            if (this.mComplete) {
                return false;
            }
            this.mComplete = true;
            this.mResult = result;
        }
        this.mListenerQueue.flush();
        return true;
    }
}
