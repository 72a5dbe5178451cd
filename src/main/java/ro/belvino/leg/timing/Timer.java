/*
 * Reads System.currentTimeMillis once when built; each elapsed call subtracts that reading from
 * the current one.
 */
package ro.belvino.leg.timing;

/**
 * Measures the time since it was created.
 */
public final class Timer {
	public final long start = System.currentTimeMillis();

	/** Milliseconds since creation. */
	public final long elapsed() {
		return System.currentTimeMillis() - start;
	}
}
