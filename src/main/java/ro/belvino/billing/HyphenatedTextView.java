/*
 * A TextView that keeps an unhyphenated copy of its text and displays a version hyphenated for its
 * current measured width. onMeasure hyphenates again whenever the width changes. setUnhyphenedText
 * stores new source text, and changes to the hyphenation, text size or serif preferences re-apply
 * the text. The hyphenator and the use_hyphens flag are static, so every instance shares them, and
 * setHyphenizer on one view changes the hyphenator for all views.
 */
package ro.belvino.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.TypedValue;
import android.widget.TextView;

public final class HyphenatedTextView extends TextView implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static HyphenCache hyphenator;
	private static boolean useHyphens;
	private Spanned unhyphenedText = null;
	/**
	 * Holds the width from the last onMeasure. It is -1 before the first measure, and while it is
	 * -1 setUnhyphenedText and preference changes show the raw text.
	 */
	private short lastWidth = -1;
	private Spanned hyphenateFor(int width) {
		if (unhyphenedText == null)
			return null;
		// Hyphenation uses the content width. For example, a 480 px view with 16 px padding on
		// each side breaks lines at 448 px.
		width -= getPaddingLeft() + getPaddingRight();
		// Empty text is returned unchanged without calling the hyphenator.
		return unhyphenedText.length() > 0 ? hyphenator.hyphenate(unhyphenedText, width, getPaint()) : unhyphenedText;
	}
	@Override protected final void finalize() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}
	@Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// The text is hyphenated again only when the width differs from the last pass, so calling
		// setText inside onMeasure does not repeat on every measure at the same width.
		if (useHyphens && unhyphenedText != null && width != lastWidth)
			setText(hyphenateFor(width));
		lastWidth = (short)width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override public final void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		boolean doApply = true;
		switch (key) {
			case "use_hyphens":
				useHyphens = sharedPrefs.getBoolean("use_hyphens", true);
				break;
			case "text_size":
				setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedPrefs.getInt("text_size", 16));
				break;
			case "use_serif":
				setTypeface(sharedPrefs.getBoolean("use_serif", true) ? Typeface.SERIF : Typeface.SANS_SERIF);
				break;
			default:
				doApply = false;
		}
		// Each handled key re-applies the stored text, hyphenated for lastWidth when hyphenation
		// is on and the view has been measured. A change to text size or typeface alters where
		// lines break.
		if (doApply)
			setText(useHyphens && -1 != lastWidth ? hyphenateFor(lastWidth) : unhyphenedText);
	}
	public final void setHyphenizer(HyphenCache h) {
		hyphenator = h;
	}
	public final void setUnhyphenedText(Spanned text) {
		// A SpannedString copy is kept, so later changes to the caller's text don't change the
		// source used for hyphenating again.
		unhyphenedText = new SpannedString(text);
		if (useHyphens && -1 != lastWidth)
			setText(hyphenateFor(lastWidth));
		else
			setText(text);
	}
	public HyphenatedTextView(Context context) {
		super(context);
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		useHyphens = sharedPrefs.getBoolean("use_hyphens", true);
		setTypeface(sharedPrefs.getBoolean("use_serif", true) ? Typeface.SERIF : Typeface.SANS_SERIF);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedPrefs.getInt("text_size", 16));
		// This listener is removed only in finalize().
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}
}
