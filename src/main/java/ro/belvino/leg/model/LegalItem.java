/*
 * Plain mutable holder of six public fields with no behaviour; each starts at zero or null.
 */
package ro.belvino.leg.model;

/**
 * Un criteriu de selectie trimis server-ului.
 */
public final class LegalItem {
	public int category;
	public String country;
	public String text;
	public int type;
	public int year;
	public int id;
}
