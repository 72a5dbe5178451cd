/*
 * Hosts the main screen: a drawer, the pager of MainFragment, and the dialogs that drive update,
 * install, purchase and database maintenance. initDatabase opens the DocumentStore held in
 * database, which almost every other method reads, and refreshPages redraws the pages after a
 * change. An update or install keeps a single SecureSessionClient in session. Its messages come
 * back on the main looper through handler into handleSessionMessage. endSession then tears down
 * the session, the progress dialog and the purchase list together. Two selection sets,
 * selectedInstalled and pendingInstall, are shared with the dialog listeners and decide what
 * delete and install act on.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.belvino.android.legi.R;
import ro.belvino.leg.c.BillingHelper;
import ro.belvino.leg.database.Database;

/**
 * Launcher and hub: the drawer, the category pages of MainFragment, the update session with its
 * dialogs, and the document selection shared by the pages.
 */
public class MainActivity extends BaseActivity implements CursorSource {
	/**
	 * The pages of CategoryPagerAdapter: refreshData reloads a page, onDataChanged redraws it.
	 */
	public interface StepListener {
		void refreshData();
		void onDataChanged();
	}

	/** Pages that drawer rows 4 to 11 open. */
	private static final int[] drawerPages = {3, 0, 1, 2, 4, 5, 6, 7};

	DocumentStore database = null;
	private Database.DbHandle dbHandle = null;
	/**
	 * The one running session, or null when idle; startUpdate and startInstall test it so that a
	 * second session never starts alongside the first.
	 */
	SecureSessionClient session = null;
	/**
	 * In this class it is read and cleared only by code 15 of handleSessionMessage.
	 */
	RebuildIndexTask pendingSession = null;
	MainFragment contentFragment = null;
	HistoryFragment drawerFragment = null;
	SwipeRefreshFragment updateTask = null;
	/**
	 * Overwritten by DeleteClickListener with the ids being deleted, cleared by DeleteTask when it
	 * finishes, and replaced by setDisabledIds during a session.
	 */
	HashSet<Integer> searchDocs = new HashSet<>();
	HashSet<Integer> selectedInstalled = new HashSet<>();
	/**
	 * Documents ticked or bought that wait for install; proceed installs it when no session runs,
	 * and code 15 empties it.
	 */
	Set<Integer> pendingInstall = new HashSet<>();
	/**
	 * The payload of code 110; purchaseListener reads its sku array, where item 0 of each entry is
	 * a document id and item 1 is a sku.
	 */
	JSONObject pendingJson = null;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ProgressDialog progress = null;
	/**
	 * Byte count announced by code 4; the progress texts show it in whole kB, so 2097152 appears
	 * as 2048.
	 */
	private int downloadSize = 0;
	BillingHelper billing = null;
	/**
	 * A purchase that went through is registered with the server, and its document waits to be
	 * installed; any other outcome is shown.
	 */
	final BillingHelper.PurchaseListener purchaseListener = (result, purchase) -> {
		if (purchase != null) {
			new ServerRequestTask(this, purchase).execute();
			endSession();
			// Every sku entry whose item 1 matches the bought sku adds its item 0 to
			// pendingInstall; when the array is missing, nothing is added.
			JSONArray items = pendingJson.optJSONArray("sku");
			for (int i = 0; items != null && i < items.length(); i++)
				if (purchase.sku.equals(items.optJSONArray(i).optString(1)))
					pendingInstall.add(items.optJSONArray(i).optInt(0));
			new AlertDialog.Builder(this).setTitle(StringDecoder.decode("Achiziție")).setMessage(StringDecoder.decode("Achiziția a fost înregistrată."))
					.setPositiveButton("Continuă", new ProceedClickListener(this)).show();
		} else
			new AlertDialog.Builder(this).setTitle(StringDecoder.decode("Achiziție")).setMessage(result.message)
					.setPositiveButton("OK", null).show();
	};
	/** The purchase list while it shows. */
	private SkuFragment skuFragment = null;
	/** The login token the server gave, for later sessions. */
	private String token = null;
	/**
	 * Built on the main looper, so messages posted by the session and the import reach the dialogs
	 * on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this::handleSessionMessage);

	@Override protected boolean hasActionBar() {
		return false;
	}

	/**
	 * The database is opened before billing and before the first fragment. The update question
	 * appears only when a database opened and its getSyncStatus is 0 or less.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new MainDrawerToggle(this, this, drawerLayout, toolbar);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new DrawerAdapter(this));
		drawerList.setOnItemClickListener(this::onDrawerItemClick);
		initDatabase();
		billing = new BillingHelper(this);
		billing.startSetup();
		// Only on a fresh start; after recreation, the fragment manager restores the content
		// fragment on its own.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainFragment()).commit();
		if (database != null && database.getSyncStatus() <= 0)
			new AlertDialog.Builder(this).setTitle("Actualizare")
					.setMessage(StringDecoder.decode("Datele nu au fost actualizate. Actualizați acum?"))
					.setPositiveButton("Da", new UpdateClickListener(this))
					.setNegativeButton("Nu", new UpdateDeclinedClickListener(this)).show();
	}

	@Override protected void onDestroy() {
		if (session != null)
			session.stop();
		if (dbHandle != null)
			dbHandle.close();
		billing.dispose();
		super.onDestroy();
	}

	/**
	 * (Re)opens 4.db, creating its schema when new; a database that can't be opened offers only to
	 * close the app.
	 */
	final void initDatabase() {
		// The previous handle is closed first, so each call leaves the activity holding only the
		// new handle.
		if (dbHandle != null)
			dbHandle.close();
		try {
			dbHandle = Database.create(this);
			database = new DocumentStore(dbHandle.getDatabase(), null);
		} catch (RuntimeException e) {
			database = null;
			new AlertDialog.Builder(this).setTitle("Eroare").setMessage(e.getMessage())
					.setPositiveButton("Închide", new CloseClickListener(this)).show();
			return;
		}
		// The search provider reopens the database too.
		DbProviderClient client = new DbProviderClient(this);
		client.reloadDatabase();
		client.close();
		refreshPages();
	}

	final void refreshPages() {
		if (contentFragment != null && contentFragment.pagerAdapter != null)
			contentFragment.refreshPages();
		supportInvalidateOptionsMenu();
	}

	private void onDrawerItemClick(AdapterView<?> parent, View view, int position, long id) {
		drawerLayout.closeDrawers();
		switch (position) {
			case 0:
				startActivity(new Intent(this, BookmarksActivity.class));
				break;
			case 1:
				startActivity(new Intent(this, SearchHistActivity.class));
				break;
			case 2:
				drawerFragment = new HistoryFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, drawerFragment)
						.addToBackStack(null).commit();
				break;
			case 3:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			// Rows 4 and higher pop a history fragment off the back stack and then switch the
			// pager through drawerPages.
			default:
				getSupportFragmentManager().popBackStackImmediate();
				if (contentFragment != null)
					contentFragment.setCurrentPage(drawerPages[position - 4]);
		}
	}

	/**
	 * Request code 7 is the store's purchase screen, for the billing helper. Request code 4 comes
	 * back from AuthenticateActivity: an e-mail login, or else a Facebook one, goes to the session
	 * that asked for it (103).
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The billing helper sees every result first and returns true when the result was its own;
		// only a code 4 result while a session is live goes further.
		if (billing.handleActivityResult(requestCode, resultCode, data) || requestCode != 4 || session == null)
			return;
		AuthenticateActivity.LoginSession login = AuthenticateActivity.LoginSession.getCurrent();
		com.facebook.AccessToken facebook = com.facebook.AccessToken.getCurrentAccessToken();
		if (login != null) {
			((MainApp) getApplication()).getPreferences().edit().putString("lEA", login.email).apply();
			session.sendLogin(login.email, login.password);
		} else if (facebook != null)
			session.sendFacebookLogin(facebook.getToken(), Long.parseLong(facebook.getUserId()));
		else
			endSession();
	}

	/** A search from here covers every document: the provider drops a reader's book filter. */
	@Override public boolean onSearchRequested() {
		DbProviderClient client = new DbProviderClient(this);
		client.setDocuments(null);
		client.close();
		return super.onSearchRequested();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
			case R.id.menu_search:
				return onSearchRequested();
			case R.id.menu_update:
				startUpdate(false);
				return true;
			case R.id.menu_about:
				showAbout();
				return true;
			case R.id.menu_delete:
				// The count shown is the size of selectedInstalled at the moment the dialog is
				// built.
				confirm("Ștergere", String.format("Ștergeți %d acte instalate?", selectedInstalled.size()), "Șterge",
						new DeleteClickListener(this));
				return true;
			case R.id.menu_db_tools:
				showDatabaseTools();
				return true;
			case R.id.menu_db_check:
				confirm("Verificare date", "Verificați integritatea bazei de date?", "Verifică", new VerifyClickListener(this));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Optimize (with or without vacuum), rebuild the index, or reset the database where it lives. */
	private void showDatabaseTools() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String[] tools = {"Optimizare completă", "Optimizare rapidă", "Reconstruire index", "Resetare bază de date"};
		// which is the row index in tools: rows 0 and 1 optimize at once and rows 2 and 3 ask
		// first; the reset row picks the external or internal handler from dbExt, in both cases
		// with a backup value of 0.
		new AlertDialog.Builder(this).setTitle("Instrumente").setItems(tools, (dialog, which) -> {
			if (which == 0)
				new FullOptimizeClickListener(this).onClick(dialog, which);
			else if (which == 1)
				new QuickOptimizeClickListener(this).onClick(dialog, which);
			else if (which == 2)
				confirm("Reconstruire index", "Datele vor fi șterse și descărcate din nou. Continuați?", "Da",
						new RebuildIndexClickListener(this));
			else
				confirm("Resetare", "Toate datele vor fi șterse. Continuați?", "Da", preferences.getBoolean("dbExt", false)
						? new ExternalResetClickListener(this, 0) : new InternalResetClickListener(this, preferences, 0));
		}).show();
	}

	/** A question that button answers through yes; "Renunță" closes it. */
	private void confirm(String title, String message, String button, DialogInterface.OnClickListener yes) {
		// Every text goes through StringDecoder.decode, the button label included; the negative
		// button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(StringDecoder.decode(title)).setMessage(StringDecoder.decode(message))
				.setPositiveButton(StringDecoder.decode(button), yes).setNegativeButton(StringDecoder.decode("Renunță"), null).show();
	}

	/**
	 * Moves 4.db and 4h.db from the external folder back to the internal one; as in
	 * SettingsActivity, the sources are deleted only after both copies succeed.
	 */
	final boolean moveDatabaseToInternal() {
		// Returns false when there is no external folder or when any copy throws; in either case
		// the external files are kept.
		String folder = AppUtils.externalFilesPath(this);
		if (folder == null)
			return false;
		try {
			for (String name : new String[] {"4.db", "4h.db"}) {
				InputStream source = new FileInputStream(new File(folder, name));
				OutputStream destination = new FileOutputStream(getDefaultDatabasePath(name));
				byte[] buffer = new byte[8192];
				// Copies in 8192-byte chunks until read returns 0 or -1.
				for (int read; (read = source.read(buffer)) > 0; )
					destination.write(buffer, 0, read);
				source.close();
				destination.close();
			}
		} catch (IOException e) {
			return false;
		}
		new File(folder, "4.db").delete();
		new File(folder, "4h.db").delete();
		return true;
	}

	/**
	 * Removes the documents one by one through DocumentStore.DeleteTask, with a progress dialog,
	 * and reloads the pages when done.
	 */
	static final class DeleteTask extends android.os.AsyncTask<Void, Object, Boolean> implements ReaderListener {
		private final Integer[] ids;
		private final MainActivity activity;
		private final ProgressDialog dialog;
		private int rows = 0;

		/**
		 * The constructor shows the dialog and executes the task, so callers only need new, as
		 * DeleteClickListener does.
		 */
		DeleteTask(Integer[] ids, MainActivity activity) {
			this.ids = ids;
			this.activity = activity;
			dialog = new ProgressDialog(activity);
			dialog.setTitle(StringDecoder.decode("Ștergere"));
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();
			execute();
		}

		/**
		 * Each id publishes its title before it is deleted. Because &= always evaluates its right
		 * side, a failure makes the result false but the remaining ids are still deleted.
		 */
		@Override protected Boolean doInBackground(Void... params) {
			DocumentStore.DeleteTask task = activity.database.new DeleteTask(this);
			boolean deleted = true;
			for (Integer id : ids) {
				publishProgress(activity.database.getTitles(id)[0]);
				deleted &= task.deleteDocument(id);
			}
			return deleted;
		}

		/**
		 * Progress comes in three shapes: a String is a title, two Integers (0 and a maximum) set
		 * the maximum, and a single Integer sets the position.
		 */
		@Override protected void onProgressUpdate(Object... values) {
			if (values[0] instanceof String)
				dialog.setMessage(StringDecoder.decode((String) values[0]));
			else if (values.length > 1)
				dialog.setMax((Integer) values[1]);
			else
				dialog.setProgress((Integer) values[0]);
		}

		/**
		 * The selection copy is cleared and the pages are reloaded whether or not every delete
		 * succeeded.
		 */
		@Override protected void onPostExecute(Boolean deleted) {
			dialog.dismiss();
			if (!deleted)
				Toast.makeText(activity, StringDecoder.decode("Ștergerea a eșuat."), Toast.LENGTH_SHORT).show();
			activity.searchDocs.clear();
			activity.refreshPages();
		}

		/** The number of rows of the document. */
		@Override public void onPage(int progress) {
			// The bar covers two passes over the rows, so its maximum is twice the rows and at
			// least 2: 150 rows give 300.
			rows = progress;
			publishProgress(0, 2 * Math.max(rows, 1));
		}

		/**
		 * First pass: the section is capped at rows, so with 150 rows a section of 200 still shows
		 * 150.
		 */
		@Override public void onProgress(int section) {
			publishProgress(Math.min(section, rows));
		}

		@Override public void onStart() {
			// Puts the bar at rows, the midpoint of the 2 × rows maximum, as the second pass
			// begins.
			publishProgress(rows);
		}

		@Override public void onSectionChanged(int section) {
			// Second pass, from rows up to 2 × rows; with 150 rows, section 40 shows 190.
			publishProgress(rows + Math.min(section, rows));
		}

		@Override public void onTitle(String title) {
			publishProgress(title);
		}

		@Override public void onStop() {
		}
	}

	/**
	 * Loads the list of a BookListFragment page: type 1 is the codes, type 2 the favourites. A page
	 * restored after a rebuild builds its view before the pager hands it on, so pages are looked up
	 * in the fragment manager.
	 */
	final void runMenuAction(int type) {
		if (contentFragment == null || database == null)
			return;
		// Only pages whose argument p equals type and whose view exists get the new cursor; type 1
		// queries category 3, and any other type queries category 1.
		for (android.support.v4.app.Fragment page : contentFragment.getChildFragmentManager().getFragments())
			if (page instanceof BookListFragment && page.getArguments().getInt("p") == type && page.getView() != null)
				((BookListFragment) page).swapCursor(database.queryByCategory(type == 1 ? 3 : 1));
	}

	/** The time of the last sync (true) or the catalog's version (false). */
	final long getUpdateTime(boolean latestSync) {
		// Returns 0 when there is no database, and countRows then reports that 0.
		return database == null ? 0 : database.getVersion(latestSync);
	}

	final boolean isSelected(int id) {
		return selectedInstalled.contains(id) || pendingInstall.contains(id);
	}

	/**
	 * An installed document joins the selection for delete, any other the documents to install;
	 * the install button shows while some wait.
	 */
	final void setDocumentChecked(DocumentStore.Document item, boolean checked) {
		// isLegal decides which set the document belongs to; the install button follows
		// pendingInstall only.
		Set<Integer> set = item.isLegal() ? selectedInstalled : pendingInstall;
		if (checked)
			set.add(item.id);
		else
			set.remove(item.id);
		if (contentFragment != null)
			contentFragment.getView().findViewById(R.id.buttonInst)
					.setVisibility(pendingInstall.isEmpty() ? View.GONE : View.VISIBLE);
		supportInvalidateOptionsMenu();
	}

	/** Asks to install one document that isn't installed. */
	final void selectDocument(int id) {
		// A new set per call, so the listener installs only this id, whatever else is pending.
		final Set<Integer> installs = new HashSet<>();
		installs.add(id);
		String[] titles = database.getTitles(id);
		confirm("Instalare", StringDecoder.decode(titles[0]) + "\nnu este instalat. Îl instalați?", "Instalează",
				new InstallClickListener(this, installs));
	}

	/** Opens an installed document in the reader, as a search result or not. */
	@Override public final void setFlag(int id, boolean isSearchResult) {
		Intent intent = new Intent(this, BetaViewBookActivity.class);
		intent.putExtra("bookId", id);
		intent.putExtra("isSearchResult", isSearchResult);
		startActivity(intent);
	}

	final void flagDocument(int id, DocumentStore.Document item) {
		showDocumentMenu(id, item);
	}

	/** Long tap: open, favourite on or off, and select the document. */
	final void showDocumentMenu(final int id, final DocumentStore.Document item) {
		// The labels follow the document's state: isLegal chooses between open and install,
		// isRepealed between the two favourite texts, and isSelected between the two selection
		// texts.
		String[] actions = {
				item.isLegal() ? "Deschide" : "Instalează",
				item.isRepealed() ? "Elimină de la favorite" : "Adaugă la favorite",
				isSelected(id) ? "Deselectează" : "Selectează"};
		new AlertDialog.Builder(this).setTitle(StringDecoder.decode(item.title))
				.setItems(actions, (dialog, which) -> {
					// Row 0 goes through openDocument, which reads the installed state again from
					// the table.
					if (which == 0)
						openDocument(id);
					else if (which == 1) {
						// 0 toggles the favourite bit.
						database.setLegalFlag(id, 0);
						contentFragment.pagerAdapter.refreshAll();
					}
					else {
						setDocumentChecked(item, !isSelected(id));
						contentFragment.pagerAdapter.reloadAll();
					}
				}).show();
	}

	/** Opens an installed document in the reader; one not installed is offered for install. */
	@Override public final void openDocument(long id) {
		if (database == null)
			return;
		// A row counts as installed when bit 0 of column e in table a is set; when the row is
		// missing, the document counts as not installed.
		Cursor cursor = database.db.rawQuery("SELECT e FROM a WHERE rowid=?", new String[] {String.valueOf(id)});
		boolean installed = cursor.moveToFirst() && (cursor.getInt(0) & 1) == 1;
		cursor.close();
		if (installed)
			setFlag((int) id, false);
		else
			selectDocument((int) id);
	}

	/** Opens the reader at one item of a document, from the reading history. */
	final void openSearchResult(long itemId) {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, BetaViewBookActivity.class);
		intent.putExtra("itemId", itemId);
		startActivity(intent);
	}

	final void showAbout() {
		// The message shows, in order, countRows(false), the number of installed documents and the
		// total number of rows.
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(String.format("Catalog #%d, %d/%d acte\nSQLite %s", countRows(false), getPosition(),
						getSize(), getSqliteVersion()))
				.setPositiveButton("OK", null).show();
	}

	/** Kind 1 fades a cover in and kind 2 a group indicator, when animations are on. */
	final void animateView(View view, int kind) {
		if (animationsEnabled)
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.sku));
	}

	// ---- CursorSource, for MiscDocsFragment

	@Override public final int getSize() {
		// Counts every row of table a, installed or not, and returns 0 when the query yields no
		// row.
		Cursor cursor = database.db.rawQuery("SELECT COUNT(*) FROM a", null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return count;
	}

	/** The number of installed documents. */
	@Override public final int getPosition() {
		return database.countFlagged();
	}

	@Override public final void setPosition(int newPos) {
		if (contentFragment != null)
			contentFragment.setCurrentPage(newPos);
	}

	@Override public final Cursor getCursor() {
		return database == null ? null : database.queryCategoryCounts();
	}

	@Override public final Cursor getCursorAt(int group) {
		return database == null ? null : database.queryByCategory(group);
	}

	@Override public final String getSqliteVersion() {
		return database.getSqliteVersion();
	}

	@Override public final int countRows(boolean latestSync) {
		return (int) getUpdateTime(latestSync);
	}

	// ---- Update and install

	/**
	 * Starts a session that checks for an update; false when one is already running or there is
	 * no database.
	 */
	final boolean startUpdate(boolean auto) {
		// session is assigned before startSession, which starts it and whose cancel button reads
		// it.
		if (session != null || database == null)
			return false;
		session = new SecureSessionClient();
		startSession(auto);
		session.requestCheck(database.getVersion(false));
		return true;
	}

	/** Starts a session that downloads the documents of installs. */
	final void startInstall(Set<Integer> installs, boolean auto) {
		if (session != null || database == null)
			return;
		session = new SecureSessionClient();
		startSession(auto);
		// A copy of installs goes to the session, so later changes to pendingInstall don't reach
		// it.
		session.sendCheck(new HashSet<>(installs), database.getVersion(false), auto);
	}

	private void startSession(boolean auto) {
		// Back can't dismiss the dialog; its cancel button cancels and ends the session.
		progress = new ProgressDialog(this);
		progress.setTitle("Actualizare");
		progress.setMessage("Conectare...");
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Anulează", (dialog, which) -> {
			if (session != null)
				session.cancel();
			endSession();
		});
		progress.show();
		// DownloadStore is built here, so its version is the catalog version at session start;
		// token is null until a code 104 success stores one.
		session.start(handler, new DownloadStore(), token);
	}

	/** The download was accepted: the progress dialog follows it. */
	final void showDownloadDialog() {
		// downloadSize holds the value from the most recent code 4 message.
		if (progress != null)
			progress.setMessage(String.format("Descărcare %d kB...", downloadSize / 1024));
	}

	/** Continues the session that waits on the user's consent, or installs what waits for it. */
	final void proceed() {
		// With a session present, consent goes to it; with none, pendingInstall is installed
		// through a new session.
		if (session != null)
			session.setConsent(true);
		else
			startInstall(pendingInstall, false);
	}

	/** SkuFragment registers while it shows and unregisters with null. */
	final void onSessionChanged(SkuFragment fragment) {
		skuFragment = fragment;
	}

	/**
	 * Each part is checked for null before it is stopped or dismissed, so this also runs when no
	 * session exists; a showing purchase list is popped off the back stack.
	 */
	final void endSession() {
		if (skuFragment != null)
			getSupportFragmentManager().popBackStack();
		if (session != null)
			session.stop();
		session = null;
		if (progress != null)
			progress.dismiss();
		progress = null;
		if (updateTask != null)
			updateTask.stopRefreshing();
		updateTask = null;
	}

	/**
	 * The session ends before the retry is offered, so the retry finds no session running.
	 */
	private void showError(String message) {
		endSession();
		new AlertDialog.Builder(this).setTitle("Eroare").setMessage(StringDecoder.decode(message))
				.setPositiveButton("Reîncearcă", new RetryUpdateClickListener(this))
				.setNegativeButton(StringDecoder.decode("Renunță"), null).show();
	}

	/**
	 * Acts on the codes that SecureSessionClient and ImportTask post: progress, the consent
	 * question (4), login (103), errors (13, 100, 101, 105, 107) and the end of the session (2, 3, 15).
	 */
	private boolean handleSessionMessage(Message msg) {
		// Messages that arrive after endSession are dropped, except code 15, which is handled even
		// without a session.
		if (session == null && msg.what != 15)
			return true;
		switch (msg.what) {
			case 1:
			case 108:
				if (progress != null && msg.obj != null)
					progress.setMessage(msg.obj.toString());
				break;
			case 2:
				endSession();
				database.setLastCheck(0);
				new AlertDialog.Builder(this).setTitle("Actualizare").setMessage("Datele sunt la zi.")
						.setPositiveButton("OK", null).show();
				break;
			case 4:
				// arg1 is shown divided by 1024, so 524288 is offered as 512 kB.
				downloadSize = msg.arg1;
				new AlertDialog.Builder(this).setTitle("Actualizare").setCancelable(false)
						.setMessage(StringDecoder.decode(String.format("Se descarcă %d kB. Continuați?", msg.arg1 / 1024)))
						.setPositiveButton("Da", new DownloadAcceptedClickListener(this))
						.setNegativeButton("Nu", new DownloadDeclinedClickListener(this)).show();
				break;
			case 6:
			case 7:
				// Code 7 carries the progress in arg1, while code 6 shows 0 against the total.
				if (progress != null)
					progress.setMessage(String.format("Descărcare %d / %d kB", msg.what == 7 ? msg.arg1 / 1024 : 0,
							downloadSize / 1024));
				break;
			case 8:
			case 10:
				if (progress != null)
					progress.setMessage(msg.what == 8 ? "Instalare..." : "Instalare: " + (msg.obj == null ? "" : msg.obj));
				break;
			case 103:
				new AlertDialog.Builder(this).setTitle("Autentificare")
						.setMessage("Documentele cerute necesită un cont.")
						.setPositiveButton("Autentificare", new AuthenticateClickListener(this))
						.setNegativeButton(StringDecoder.decode("Renunță"), new EndSessionClickListener(this)).show();
				break;
			case 110:
				// The documents asked for are paid: the list of their purchases shows.
				pendingJson = (JSONObject) msg.obj;
				// The progress dialog is dropped while the purchase list shows, so later progress
				// codes update nothing.
				if (progress != null)
					progress.dismiss();
				progress = null;
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SkuFragment())
						.addToBackStack(null).commit();
				break;
			case 104:
				// arg1 of 0 keeps the token for the next session's start; any other value shows an
				// error and ends the session.
				if (msg.arg1 == 0)
					token = (String) msg.obj;
				else
					showError(msg.obj == null ? "Autentificare eșuată" : msg.obj.toString());
				break;
			case 3:
				// The server ended the session after a declined or failed download.
				endSession();
				break;
			case 13:
				showError("Instalarea actualizării a eșuat.");
				break;
			case 15:
				database.setLastCheck(0);
				endSession();
				// After a rebuild, the favourites collected before the tables were dropped come back.
				if (pendingSession != null) {
					for (int id : pendingSession.idSets.addedIds)
						database.setLegalFlag(id, 1);
					pendingSession = null;
				}
				pendingInstall.clear();
				if (contentFragment != null)
					contentFragment.pagerAdapter.refreshAll();
				supportInvalidateOptionsMenu();
				break;
			case 100:
				showError(msg.obj instanceof Exception ? ((Exception) msg.obj).getMessage() : String.valueOf(msg.obj));
				break;
			case 101:
			case 107:
				showError(msg.obj == null ? "Sesiune expirată" : msg.obj.toString());
				break;
			case 105:
				showError("Conexiunea securizată a eșuat");
				break;
		}
		return true;
	}

	/**
	 * Where a session puts its download: the cache folder, and the archive imported into the
	 * database by ImportTask on the session's thread.
	 */
	final class DownloadStore implements SecureSessionClient.UpdateStore {
		/**
		 * Read when the store is built, at session start, and refreshed after each import that
		 * succeeds.
		 */
		private int version = database.getVersion(false);

		@Override public boolean resumeSession(boolean resume) {
			return false;
		}

		@Override public int getVersion() {
			return version;
		}

		@Override public String reserveDownloadDir(int need) {
			// Returns the cache folder only when its usable space is strictly greater than need,
			// and null otherwise.
			return getFreeSpace() > need ? getCacheDir().getAbsolutePath() : null;
		}

		@Override public boolean storeDownload(InputStream is, long e) {
			// The import is given handler, so the codes it posts reach handleSessionMessage.
			boolean stored = database.new ImportTask(handler, is, MainActivity.this).importZip(e);
			if (stored)
				version = database.getVersion(false);
			return stored;
		}

		@Override public int getFreeSpace() {
			// Capped at Integer.MAX_VALUE before the int cast, so a free space above it reports as
			// 2147483647.
			return (int) Math.min(Integer.MAX_VALUE, getCacheDir().getUsableSpace());
		}

		@Override public void setDisabledIds(Set<Integer> disabled) {
			// Replaces searchDocs with a copy of the disabled ids.
			searchDocs = new HashSet<>(disabled);
		}
	}
}
