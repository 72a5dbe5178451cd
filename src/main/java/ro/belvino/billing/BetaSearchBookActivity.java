/*
 * Runs a full-text search over the local document database and lists the results, or opens one
 * document directly, depending on the intent it receives. handleIntent dispatches ACTION_SEARCH
 * queries and ACTION_VIEW links that carry forceQuery, itemId or showSearchHelp parameters. Each
 * of these paths except the help dialog first calls ensureDatabase so that documentStore exists.
 * search builds a PagedCursorAdapter and registers this activity as its listener, and
 * onResultsReady then shows the paged results under a count header or a single no-results line.
 * onDestroy shuts the adapter down and closes the database handle and store.
 */
package ro.belvino.billing;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ro.belvino.android.legi.R;
import ro.belvino.leg.database.Database;

public class BetaSearchBookActivity extends BaseActivity implements AdapterView.OnItemClickListener, PagedCursorAdapter.ResultsListener {
    private DocumentStore documentStore;
    private Database.DbHandle dbHandle;
    private ListView listView;
    private ListAdapter currentAdapter;
    private String lastQuery;
    /**
     * Number of entries in the "docs" array that limited the search; 0 means no limit was passed,
     * and the header then leaves out the document count.
     */
    private short searchedDocCount;
    private PagedCursorAdapter resultsAdapter;
    private View headerView = null;

    /**
     * An id of 0 finishes this activity instead of opening anything. Search results open on top
     * with isSearchResult set, which keeps this list underneath. Direct links reuse an existing
     * viewer through SINGLE_TOP and CLEAR_TOP and then finish this activity, even if starting the
     * viewer failed.
     */
    private void openItem(long itemId, boolean fromSearch) {
        if (itemId == 0) {
            finish();
            return;
        }
        Intent intent = new Intent(this, BetaViewBookActivity.class);
        intent.putExtra("itemId", itemId);
        if (fromSearch) {
            intent.putExtra("isSearchResult", true);
        }
        if (!fromSearch) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, StringDecoder.decode("Eroare deschidere"), Toast.LENGTH_LONG).show();
        }
        if (!fromSearch) {
            finish();
        }
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            if (query != null) {
                ensureDatabase();
                // Queries replayed from history (fromHist true) skip refreshSearchProvider; fresh
                // ones go through it.
                if (!intent.getBooleanExtra("fromHist", false)) {
                    refreshSearchProvider();
                }
                search(query);
                return;
            }
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            String forcedQuery = data.getQueryParameter("forceQuery");
            if (forcedQuery != null) {
                ensureDatabase();
                refreshSearchProvider();
                search(forcedQuery);
                return;
            }
            if (data.getQueryParameter("itemId") != null) {
                long itemId = Long.parseLong(data.getQueryParameter("itemId"));
                // Only positive ids open the viewer; zero or negative values leave the screen as
                // it is.
                if (itemId > 0) {
                    intent.getStringExtra("query");
                    ensureDatabase();
                    refreshSearchProvider();
                    openItem(itemId, false);
                }
            } else if (data.getQueryParameter("showSearchHelp") != null) {
                new android.support.v7.app.AlertDialog.Builder(this).setTitle("Căutare full-text").setMessage("Pentru a găsi termeni comuni, dar distincți, e suficient să introduceți doar primele N caractere comune.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Pressing Ok on the help dialog also closes this activity.
                        BetaSearchBookActivity.this.finish();
                    }
                }).create().show();
            }
        }
    }

    private void showAdapter(ListAdapter listAdapter) {
        this.listView.setAdapter(listAdapter);
        this.currentAdapter = listAdapter;
    }

    private void search(String query) {
        boolean isNumber;
        String searchText = SearchSugContProv.normalizeQuery(query);
        // A query that parses as an int, such as "287", is passed on unchanged; anything else is
        // rewritten word by word below.
        try {
            Integer.parseInt(searchText);
            isNumber = true;
        } catch (NumberFormatException e) {
            isNumber = false;
        }
        // Non-numeric queries match every word as a prefix
        if (!isNumber) {
            // Splitting on single spaces turns "cod civil" into "cod* civil* ", and two adjacent
            // spaces give an empty word that becomes a bare "* ".
            String[] words = searchText.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String word : words) {
                sb.append(word);
                sb.append("* ");
            }
            searchText = sb.toString();
        }
        this.searchedDocCount = 0;
        Set<Short> docIds = new HashSet<>();
        Bundle appData = getIntent().getBundleExtra("app_data");
        // Limits the search to the document ids in the "docs" array of the "app_data" bundle. Each
        // long is narrowed to a short, and the set drops duplicates while the count does not: {3,
        // 3, 7} gives searchedDocCount 3 and docIds {3, 7}.
        if (appData != null && appData.getLongArray("docs") != null) {
            long[] docs = appData.getLongArray("docs");
            this.searchedDocCount = (short) docs.length;
            int i = 0;
            while (i < docs.length) {
                docIds.add(Short.valueOf((short) docs[i]));
                i++;
            }
        }
        // Keeps the wildcarded text, which is what the no-results message shows.
        this.lastQuery = searchText;
        this.resultsAdapter = null;
        try {
            this.resultsAdapter = new PagedCursorAdapter(this.documentStore, searchText, this, docIds);
        } catch (Exception e) {
            // If the adapter cannot be built, the search ends silently, leaving resultsAdapter
            // null and the list unchanged.
            return;
        }
        // Registers this activity so the adapter can report back through onResultsReady.
        this.resultsAdapter.resultsListener = this;
        this.resultsAdapter.requestCount();
    }

    private void ensureDatabase() {
        // Opens the database once per activity instance; later searches and links reuse the same
        // handle and store until onDestroy.
        if (this.dbHandle == null) {
            this.dbHandle = Database.create(this);
            this.documentStore = new DocumentStore(this.dbHandle.getDatabase(), null);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void refreshSearchProvider() {
        // Creates a provider client only to call saveToHistory and closes it right away; below API
        // 5 nothing is saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            DbProviderClient dbProviderClient = new DbProviderClient(this);
            dbProviderClient.saveToHistory();
            dbProviderClient.close();
        }
    }

    @Override
    public final void onResultsReady() {
        // The adapter is detached before the header views change and is attached again through
        // showAdapter at the end.
        showAdapter(null);
        int count = this.resultsAdapter.getCount();
        ListAdapter listAdapter = this.resultsAdapter;
        if (count > 0) {
            // For example, 12 results within 3 documents give "12 rezultate - documente căutate:
            // 3". The header is inflated once and added only when the list has none, as a row that
            // cannot be selected.
            StringBuilder sb = new StringBuilder();
            sb.append(count);
            sb.append(" rezultate");
            if (this.searchedDocCount > 0) {
                sb.append(" - documente căutate: ");
                sb.append(this.searchedDocCount);
            }
            if (this.headerView == null) {
                this.headerView = getLayoutInflater().inflate(R.layout.search_header, this.listView, false);
            }
            ((TextView) this.headerView.findViewById(R.id.textView1)).setText(sb);
            if (this.listView.getHeaderViewsCount() == 0) {
                this.listView.addHeaderView(this.headerView, null, false);
            }
        } else {
            if (this.listView.getHeaderViewsCount() > 0) {
                this.listView.removeHeaderView(this.headerView);
            }
            // With no results, the paged adapter is shut down and replaced by a one-row
            // ArrayAdapter that names the query.
            this.resultsAdapter.shutdown();
            this.resultsAdapter = null;
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
            arrayAdapter.add(String.format("Nici un rezultat pentru: %s", new Object[]{this.lastQuery}));
            listAdapter = arrayAdapter;
        }
        showAdapter(listAdapter);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.simple_list);
        this.listView = (ListView) findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar();
        }
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        showAdapter(null);
        if (this.resultsAdapter != null) {
            this.resultsAdapter.shutdown();
        }
        if (this.resultsAdapter != null) {
            this.resultsAdapter.shutdown();
            this.resultsAdapter = null;
        }
        // The handle and the document store are closed and nulled together, so a later call skips
        // this block.
        if (this.dbHandle != null) {
            this.dbHandle.close();
            this.dbHandle = null;
            this.documentStore.close();
            this.documentStore = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Passes the adapter's row id; an id of 0 finishes the activity through openItem.
        openItem(id, true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that search reads app_data from the new intent rather than
        // from the one that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up button finishes the activity, and the default handling still runs
        // after it.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            com.google.android.gms.analytics.Tracker tracker = ((MainApp) getApplication()).getTracker();
            tracker.set("&cd", "Search Results");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }
}
