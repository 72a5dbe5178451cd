package ro.belvino.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import ro.belvino.android.legi.R;

/**
 * Persists the checked rows as an int bitmask in which bit i stands for row i. Only rows 0 and 1
 * are used. Both checked gives 3, and only the second gives 2.
 */
public class CheckedListDialogPreference extends DialogPreference {
	private ListView listView;

	public CheckedListDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);		
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, 
				getContext().getResources().getStringArray(R.array.pref_diac_entries))
		{
			public final View getView(int position, View convertView, ViewGroup parent) {
				final View v = super.getView(position, convertView, parent);
				CheckedTextView textView = (CheckedTextView) v;
				// Black text on white is fixed whatever the theme.
				textView.setTextColor(Color.rgb(0, 0, 0));
				v.setBackgroundColor(Color.rgb(255, 255, 255));
				return v;
			}
		});
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		try {
			// If reading fails, for example because the stored value is not an int, all rows are
			// left unchecked.
			int mask = getPersistedInt(0);
			for(int i = 0; i < 2; i++) {
				if( (1 << i & mask) != 0 ) listView.setItemChecked(i, true);
			}
		} catch(Exception e) {}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button persists the rows; any other button discards the changes.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			final SparseBooleanArray positions = listView.getCheckedItemPositions();
			int output = 0;
			for(int i = 0; i < 2; i++) {
				output |= positions.get(i) ? 1 << i : 0;
			}
			persistInt(output);
		}
	}
}
