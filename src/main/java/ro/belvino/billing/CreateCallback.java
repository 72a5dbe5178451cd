/*
 * Document-store error handler that stores the reported exception in the error field of the
 * AsyncOutcome it was given.
 */
package ro.belvino.billing;

public final class CreateCallback implements DocumentStore.ErrorHandler {
    final AsyncOutcome outcome;

    public CreateCallback(final AsyncOutcome anOutcome) {
        outcome = anOutcome;
    }

    @Override
    public final void onError(final Exception e) {
        outcome.error = e;
    }
}
