/*
 * Base for an asynchronous result; a failed call leaves its exception in error.
 */
package ro.belvino.billing;

public abstract class AsyncOutcome {
    Exception error = null;
}
