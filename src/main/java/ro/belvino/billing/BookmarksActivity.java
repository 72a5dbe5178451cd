package ro.belvino.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ro.belvino.android.legi.R;
import ro.belvino.leg.database.Database;

/**
 * Lists the bookmarks of the book passed in the "bookId" extra. A tap opens an entry, and a long
 * press offers view or delete.
 */
public class BookmarksActivity extends BaseActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {	
	private Database.DbHandle database = null;
	private DocumentStore bookmarks = null;
	private Cursor cursor = null;
	private int bookId = 0;
	private AlertDialog alertDialog = null;
	private long selectedId = 0;
	
	private ListView listView;
	private ListAdapter listAdapter;

	/**
	 * The item is opened as a search result, so back in the viewer leaves it instead of stepping
	 * up levels. Returning triggers onActivityResult, which reloads the list.
	 */
	private void openItem(long newId) {
		Intent intent = new Intent(this, BetaViewBookActivity.class);
		intent.putExtra("itemId", newId);
		intent.putExtra("isSearchResult", true);
		try { startActivityForResult(intent, 2); } catch(ActivityNotFoundException ex) {
			Toast.makeText(this, StringDecoder.decode("Eroare deschidere"), Toast.LENGTH_LONG).show();
		}
	}
	
	private void applyAdapter(ListAdapter newAdapter) {
		listView.setAdapter(newAdapter);
		listAdapter = newAdapter;
	}
	
	private void reload() {
		// The adapter is detached before the old cursor is closed, so the list never reads from a
		// closed cursor.
		if(listAdapter != null) applyAdapter(null);
		if(cursor != null) cursor.close();
		cursor = bookmarks.queryGroupItems(bookId);
		if(cursor != null && cursor.getCount() > 0) {
			listView.setOnItemLongClickListener(this);
			applyAdapter(new CursorAdapter(this, cursor) {
					public final void bindView(View v, Context context, Cursor c) {
						final TextView titleView = (TextView) v.findViewById(R.id.textView1);
						String text = StringDecoder.decode(c.getString(1));
						titleView.setText(LegislationViews.ArticlePager.buildSuperscripts(text));

						final String detail = c.getString(2);
						final TextView detailView = (TextView) v.findViewById(R.id.textView2);
						detailView.setText(detail != null ? detail : null);
					}

					public final View newView(Context context, Cursor c, ViewGroup parent) {
						final View v = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
						final ImageView icon = (ImageView) v.findViewById(R.id.imageView1);
						icon.setImageResource(R.drawable.bookmark);
						return v;
					}
			});
		} else {
			// With no rows, the cursor is closed and a single placeholder row is shown, with no
			// long-press options. ArrayAdapter gives that row id 0.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
			adapter.add("Nu exist\u0103 nici un semn de carte.");
			applyAdapter(adapter);
			listView.setOnItemLongClickListener(null);
			if(cursor != null) cursor.close();
		}			
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		reload();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reacts only to the options dialog. Index 0 is view and 1 is delete, matching the item
		// order built in onItemLongClick.
		if(dialog != alertDialog) return;
		switch(which)
		{
		case 0:
			// View
			openItem(selectedId);
			break;
		case 1:
			// Delete
			if(selectedId > 0) bookmarks.db.execSql(String.format("DELETE FROM %s WHERE rowid=%d", "i", Long.valueOf(selectedId)));
			reload();
			break;
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list);
		listView = (ListView) findViewById(android.R.id.list);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			ActionBar abar = getSupportActionBar();
			if(abar != null) abar.setDisplayHomeAsUpEnabled(true);
		}

		database = Database.create(this);
		Database.SqlDatabase db = database.getDatabase();
		if(db != null)
		{
			bookmarks = new DocumentStore(db, null);
			Intent intent = getIntent();
			if(intent!=null) {
				Bundle bundle = intent.getExtras();
				if(bundle!=null) bookId = bundle.getInt("bookId");
			}
			reload();
		}
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		applyAdapter(null);
		if(cursor != null) cursor.close();
		if(bookmarks != null) {
			bookmarks.close();
			bookmarks = null;
		}
		if(database != null) {
			database.close();
			database = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Cursor rows carry their rowid, while the placeholder row has id 0, so tapping it closes
		// the screen.
		if(id > 0)
			openItem(id);
		else finish();
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		selectedId = id;
		// The dialog is built once and reused. selectedId is updated before every show.
		if(alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this).setTitle("Op\u021biuni").setItems(new String[]{"Afi\u0219eaz\u0103","\u0218terge"}, this).create();			
		}
		alertDialog.show();
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume () {
		super.onResume();
		// Below API 9 no screen view is sent.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return;		
		// Get tracker.
		Tracker t = ((MainApp) getApplication()).getTracker();

		// Set screen name.
		t.set("&cd", "Bookmarks");
		
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
