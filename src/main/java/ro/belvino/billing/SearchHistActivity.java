/*
 * Screen that lists past searches from a DocumentStore cursor, newest first as queryRecent returns
 * them, below a fixed header. A tap reruns a search, and a long press opens a two-option dialog to
 * rerun or delete it. Reruns start BetaSearchBookActivity for a result, and onActivityResult
 * reloads the list, so the list is rebuilt after every return from that screen. Long-press
 * handlers store the row id and query in fields that the dialog's onClick reads later. The cursor,
 * store and database handle are held in fields until onDestroy closes them.
 */
package ro.belvino.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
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

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import ro.belvino.android.legi.R;
import ro.belvino.leg.database.Database;

public class SearchHistActivity
  extends BaseActivity
  implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  private android.support.v7.app.AlertDialog optionsDialog = null;
  private DocumentStore store = null;
  private Cursor cursor = null;
  private Database.DbHandle searchDatabase = null;
  private ListAdapter listAdapter;
  private long rowId = 0L;
  private ListView listView;
  private Locale locale = new Locale("ro");
  private String query = null;
  
  /**
   * The stored document ids come back as short[] and are widened one by one into long[] because
   * the "docs" extra is a long array; if there are none, no "app_data" bundle is added. For
   * example, stored ids {12, 40} become longs {12, 40}.
   */
  private void handleItemClick(String query, long rowId) {
    Intent intent = new Intent(Intent.ACTION_SEARCH, null, this, BetaSearchBookActivity.class);
    intent.putExtra("query", query);
    intent.putExtra("fromHist", true);
    short[] storedIds = store.loadDocumentBlob((int)rowId);
    if ((storedIds != null) && (storedIds.length > 0)) {
      Bundle bundle = new Bundle();
      long[] docIds = new long[storedIds.length];
      int i = 0;
      while (i < storedIds.length) {
        docIds[i] = storedIds[i];
        i++;
      }
      bundle.putLongArray("docs", docIds);
      intent.putExtra("app_data", bundle);
    }
    try {
      // Request code 3 is not checked on return; onActivityResult reloads for any result.
      startActivityForResult(intent, 3);
      return;
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, StringDecoder.decode("Eroare deschidere"), Toast.LENGTH_LONG).show();
      return;
    }
  }
  
  private void reloadHistory() {
      // The adapter is detached before the old cursor is closed so the list never binds rows from
      // a closed cursor.
      if (listAdapter != null)
          setAdapter(null);
      if (cursor != null)
          cursor.close();
      cursor = store.queryRecent();
      if ((cursor != null) && (cursor.getCount() > 0)) {
          listView.setOnItemLongClickListener(this);
          setAdapter(new CursorAdapter(this, cursor) {
              @Override
              public final void bindView(View view, Context context, Cursor cursor) {
                  // Column 1 holds the query text, column 2 a time in seconds, and column 3 the
                  // document count.
                  String storedQuery = cursor.getString(1);
                  ((TextView)view.findViewById(R.id.textView1)).setText(StringDecoder.decode(storedQuery));
                  DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
                  if (format == null)
                      format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                  int docCount = cursor.getShort(3);
                  // With a count of 5 and time 1,700,000,000 s (shown as 1,700,000,000,000 ms),
                  // the line reads "[în 5 acte] " followed by the medium date and short time; a
                  // zero count omits the bracket.
                  String text = ((docCount > 0) ? "[\u00een " + docCount + " acte] " : "")
                          + format.format(new Date(cursor.getLong(2) * 1000L));
                  ((TextView)view.findViewById(R.id.textView2)).setText(text);
                  view.setTag(storedQuery);
              }

              @Override
              public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                  View view = LayoutInflater.from(context).inflate(R.layout.list_item, viewGroup, false);
                  ((ImageView)view.findViewById(R.id.imageView1)).setImageResource(android.R.drawable.ic_menu_recent_history);
                  return view;
              }
          });
        return;
      }
      // When the cursor is null or empty, a one-row placeholder is shown instead; ArrayAdapter
      // reports its position as the id, so the row has id 0 and a tap on it closes the screen.
      ArrayAdapter placeholder = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1);
      placeholder.add("Istoric c\u0103ut\u0103ri gol");
      setAdapter(placeholder);
      if (cursor != null)
          cursor.close();
  }
  
  private void setAdapter(ListAdapter adapter) {
    this.listView.setAdapter(adapter);
    this.listAdapter = adapter;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reloadHistory();
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Ignores any dialog other than the cached options dialog.
    if (dialog != this.optionsDialog)
      return;
    switch (which) {
    case 0:
      handleItemClick(this.query, this.rowId);
      break;
    case 1: {
      // Row ids of 0 or less are never deleted, but the list is still reloaded.
      if (this.rowId > 0L)
        this.store.db.execSql("DELETE FROM j WHERE rowid=".concat(String.valueOf(this.rowId)));
      reloadHistory();
      break;
    }
    default:
      break;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.simple_list);
    this.listView = ((ListView)findViewById(android.R.id.list));
    int version = Build.VERSION.SDK_INT;
    if (version >= Build.VERSION_CODES.ECLAIR_MR1) {
      android.support.v7.app.ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    this.searchDatabase = Database.create(this);
    Database.SqlDatabase sqlDb = this.searchDatabase.getDatabase();
    // Without an SQL database, no store, header or history is created and the list stays empty.
    if (sqlDb != null) {
      this.store = new DocumentStore(sqlDb, null);
      View header = getLayoutInflater().inflate(R.layout.search_header, this.listView, false);
      ((TextView)header.findViewById(R.id.textView1)).setText("C\u0103ut\u0103rile neutilizate mai vechi de 30 de zile se \u0219terg automat.");
      // The header is added as non-selectable, so it produces no clicks.
      this.listView.addHeaderView(header, null, false);
      reloadHistory();
    }
    this.listView.setOnItemClickListener(this);
  }
  
  @Override
  public void onDestroy() {
    // Teardown runs in this order: detach the adapter, close the cursor, close the store, then
    // close the database handle.
    setAdapter(null);
    if (this.cursor != null) {
      this.cursor.close();
    }
    if (this.store != null) {
      this.store.close();
      this.store = null;
    }
    if (this.searchDatabase != null) {
      this.searchDatabase.close();
      this.searchDatabase = null;
    }
    super.onDestroy();
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only rows with a positive id rerun a search; the placeholder row finishes the activity.
    if (id > 0L) {
      handleItemClick((String)view.getTag(), id);
      return;
    }
    finish();
  }
  
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Kept in fields because the dialog reports only the chosen option, not the row it was opened
    // for.
    this.rowId = id;
    this.query = ((String)view.getTag());
    // The dialog is built once and reused, with this activity as its item listener; position 0 is
    // search and 1 is delete, matching the switch in onClick.
    if (this.optionsDialog == null) {
      String[] items = new String[2];
      items[0] = "Caut\u0103";
      items[1] = StringDecoder.decode("\u0218terge");
      this.optionsDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(StringDecoder.decode("Op\u021biuni")).setItems(items, this).create();
    }
    this.optionsDialog.show();
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home)
      finish();
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Screen-view hits are sent only on API level 9 (GINGERBREAD) and up, tagged with the screen
    // name "Search History".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      com.google.android.gms.analytics.Tracker tracker = ((MainApp)getApplication()).getTracker();
      tracker.set("&cd", "Search History");
      tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }
  }
}
