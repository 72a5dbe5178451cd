package ro.belvino.billing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that passes its checked state to its drawables, so state_checked selectors
 * apply to checked list rows.
 */
public class CheckableLayout extends RelativeLayout implements Checkable {
	private boolean checked = false;
	private static final int[] checkedState = new int[] {
		android.R.attr.state_checked
	};
	
	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean isChecked() {
		return checked;
	}
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot for the state_checked entry merged below.
		final int [] drawableState = super.onCreateDrawableState(extraSpace+1);
		if(checked) mergeDrawableStates(drawableState, checkedState);
		return drawableState;
	}
	@Override
	public void setChecked(boolean newState) {
		checked = newState;
		refreshDrawableState();
	}
	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
