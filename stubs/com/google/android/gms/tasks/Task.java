// Stand-in for the Play services task base class that com.google.android.gms.tasks.OneShotTask extends.
package com.google.android.gms.tasks;

/**
 * Empty here; the real Task declares result and listener methods.
 */
public abstract class Task<TResult> {
}
