/*
 * Nests Counter, a base class whose private count starts at zero.
 */
package ro.belvino.billing;

public final class ItemState { 

	public static class Counter { 
		private int count = 0;
	}
}
