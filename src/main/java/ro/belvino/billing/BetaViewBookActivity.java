package ro.belvino.billing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashSet;
import java.util.Locale;

import ro.belvino.android.legi.R;
import ro.belvino.leg.database.Database;

/**
 * Shows one book's document tree. It owns the database handle, the document store and the hyphen
 * cache, and releases them in onDestroy. The speech engine is only created on the first speak
 * call.
 */
public class BetaViewBookActivity extends BaseActivity implements TextToSpeech.OnInitListener, DocumentStore.ErrorHandler, Callbacks.ReaderHost {
	private int bookId = 0;
	private boolean searchResult = false;
	
	private Database.DbHandle database = null;
	private DocumentStore store = null;
	private HyphenCache hyphenCache;
	private DocumentViewFragment fragment = null;
	
	// Text-to-speech
	private TextToSpeech tts;
	private int initStatus;
	private String pendingText = null;
	
	/**
	 * An itemId above zero takes precedence: that item becomes the root shown, and the book id is
	 * read from the store for it. Without extras nothing changes. Missing keys read as 0, so an
	 * intent with neither id falls back to findRootDocId(0).
	 */
	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle==null) return;
		int bookId = bundle.getInt("bookId");
		// A reference link of an article, ro.belvino.leg://view/?vd=<document>, opens that document.
		if(intent.getData() != null) bookId = Integer.parseInt(intent.getData().getQueryParameter("vd"));
		long itemId = bundle.getLong("itemId");
		searchResult = bundle.getBoolean("isSearchResult");

		long rootId;
		if(itemId > 0)
		{
			// Item bookmarked/searched
			rootId = itemId;
			bookId = store.getDocumentState(itemId);
		}
		else
		{
			rootId = store.findRootDocId(bookId);
		}
		// The book id kept here drives the bookmark list, the search filter, progress saving and
		// the analytics page path.
		this.bookId = bookId;
		fragment.lastPosition = bookId;
		fragment.setDocumentId(rootId);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_view_book);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Only a fresh start creates the fragment. On recreation the existing one is looked up in
		// R.id.content, so a second copy is not added.
		if(savedInstanceState == null) {
			fragment = new DocumentViewFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
		} else fragment = (DocumentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content);

		hyphenCache = new HyphenCache(this);
		database = Database.create(this);
		Database.SqlDatabase db = database.getDatabase();
		// If the database cannot be opened, store stays null, the intent is not handled, and
		// getIndex and getTable return null.
		if(db != null) {
			store = new DocumentStore(db, this);
			handleIntent(getIntent());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_book, menu);
		ActionBar abar = getSupportActionBar();
		if(abar != null) abar.setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The store is closed before the database handle it was built on.
	 */
	@Override
	public void onDestroy() {
		if(tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if(hyphenCache != null) {
			hyphenCache.close();
			hyphenCache = null;
		}
		if(store != null) {
			store.close();
			store = null;
		}
		if(database != null) {
			database.close();
			database = null;
		}
		super.onDestroy();
	}
	/**
	 * All failure paths below shut the engine down and clear tts, so the next speak call builds a
	 * fresh engine. initStatus is recorded so initTts can see an error reported while the
	 * constructor is still running.
	 */
	@Override
	public void onInit(int status) {
		// Local copy, because the field is cleared below. During a call made from inside the
		// constructor the field is still null.
		final TextToSpeech temp = tts;
		initStatus = status;
		if(status == TextToSpeech.SUCCESS) {
			if (temp == null) return;
			AlertDialog.Builder dialog = null;
			boolean engine_IVONA = false;
			// Looks for the engine package that initTts passes to the constructor. If it is
			// absent, the dialog offers its store page.
			for(TextToSpeech.EngineInfo info : temp.getEngines())
				if(info.name.equals("com.ivona.tts"))
					{engine_IVONA = true; break;}
			if(! engine_IVONA) {
				dialog = new AlertDialog.Builder(this)
				.setTitle("Eroare").setMessage(StringDecoder.decode("Engine-ul IVONA TextToSpeech este necesar, dar nu a fost g\u0103sit. Re\u00eencerca\u021bi dup\u0103 rezolvarea problemei."))
				.setPositiveButton("Ok", null).setNeutralButton("Instalare IVONA", new DialogInterface.OnClickListener(){
					public final void onClick(DialogInterface di, int which) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ivona.tts"));
						try { startActivity(myIntent); }
						catch(ActivityNotFoundException e) { Toast.makeText(BetaViewBookActivity.this, "Eroare lansare Play Store (neinstalat?)", Toast.LENGTH_SHORT).show(); }
					}
				});
			} else {
				// Availability is checked first so that missing voice data gets an install offer.
				// A later setLanguage failure only gets an error message.
				Locale locale = new Locale("ro");
				int result = temp.isLanguageAvailable(locale);
				if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					dialog = new AlertDialog.Builder(this)
					.setTitle("Eroare").setMessage(StringDecoder.decode("Limba rom\u00e2n\u0103 nu este instalat\u0103! Desc\u0103rca\u021bi vocea IVONA Carmen, din Play Store."))
					.setPositiveButton("Ok", null).setNeutralButton("IVONA Carmen", new DialogInterface.OnClickListener(){
						public final void onClick(DialogInterface di, int which) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ivona.tts.voicebeta.ron.rou.carmen"));
							try { startActivity(myIntent); }
							catch(ActivityNotFoundException e) { Toast.makeText(BetaViewBookActivity.this, "Eroare lansare Play Store (neinstalat?)", Toast.LENGTH_SHORT).show(); }
						}
					});
				} else {
					result = temp.setLanguage(locale);
					if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						dialog = new AlertDialog.Builder(this)
						.setTitle("Eroare").setMessage(StringDecoder.decode("Limba rom\u00e2n\u0103 nu a putut fi selectat\u0103."))
						.setPositiveButton("Ok", null);
					} else {
						// Queued text is spoken only once the language is set. On the dialog paths
						// it stays queued until the next speak call overwrites it.
						if(pendingText != null) {
							speak(pendingText);
							pendingText = null;
						}
					}
				}
			}
			if(dialog != null) {
				dialog.show();
				temp.shutdown();
				tts = null;
			}
		} else {
			new AlertDialog.Builder(this).
			setTitle("Eroare").setMessage(StringDecoder.decode("Nu am putut ini\u021bializa sistemul Text-To-Speech. Verifica\u021bi set\u0103rile sistemului."))
			.setPositiveButton("Ok", null).show();
			if(temp != null) {
				temp.shutdown();
				tts = null;
			}
		}
	}
	
	// handle back button
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Reacts only to the first event of a back press, and only when the screen was not opened
		// from search or bookmarks. At level 0 the default handling runs, which closes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0 && !searchResult && fragment != null) {
			// Go up one level, if not already at the root
			int level = fragment.navigator.index;
			if(level > 0) {
				fragment.navigator.setIndex(level - 1, fragment.viewer);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		default: break;
		case android.R.id.home:
			{
				// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one, and
				// finish drops this screen.
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} break;
		case R.id.menu_toggle_serif:
			{
				// Flips the stored flag. The menu title follows the next time the menu is
				// prepared.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean on = prefs.getBoolean("use_serif", true);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("use_serif", !on);
				edit.apply();
			} break;
		case R.id.menu_toggle_hyphens:
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean on = prefs.getBoolean("use_hyphens", true);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("use_hyphens", !on);
				edit.apply();
			} break;
		case R.id.menu_increase_text_size:
			{
				changeTextSize(+1);
			} break;
		case R.id.menu_decrease_text_size:
			{
				changeTextSize(-1);
			} break;
		case R.id.menu_search:
			{
				onSearchRequested();
			} break;
		case R.id.menu_help:
			{
				new AlertDialog.Builder(this).setTitle("Ajutor").setMessage(Html.fromHtml(StringDecoder.decode("<p><b>Tips and tricks</b><br>1. Fiecare nivel "
						+ "nou deschis adaug\u0103 un header nou \u00een partea superioar\u0103. Pute\u021bi "
						+ "naviga ierarhic p\u00e2n\u0103 la nodul r\u0103d\u0103cin\u0103 culis\u00e2nd pe partea superioar\u0103 a ecranului \u0219i eliber\u00e2nd degetul pentru a selecta nivelul dorit.<br>"
						+ "2. Swipe left/right = capitolul sau articolul urm\u0103tor/anterior "
						+ "(pentru capitole, aplicabil nivelului curent)<br>3. Back button "
						+ "= nivelul anterior (dac\u0103 activitatea nu a fost invocat\u0103 ca rezultat al unei c\u0103ut\u0103ri)<br>"
						+ "4. Modul \"Complet\" se aplic\u0103 item-urilor din nivelul curent. "
						+ "Pentru a vedea complet \u00eentreg documentul, trebuie s\u0103 fi\u021bi la nivelul r\u0103d\u0103cin\u0103."
						))).setPositiveButton("Ok",null).create().show();
			} break;
		case R.id.menu_favorites:
			{
				// Bookmarks
				Intent intent = new Intent().setClass(this, BookmarksActivity.class);
				intent.putExtra("bookId", bookId);
				startActivityForResult(intent, 2);
			} break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// Stops speech when the screen is left, so it does not keep talking in the background.
		if(tts != null && tts.isSpeaking()) tts.stop();
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem itemTurnSerif = menu.findItem(R.id.menu_toggle_serif);
		final MenuItem itemMakeBigger = menu.findItem(R.id.menu_increase_text_size);
		final MenuItem itemMakeSmaller = menu.findItem(R.id.menu_decrease_text_size);
		final MenuItem itemHyphens = menu.findItem(R.id.menu_toggle_hyphens);
		itemMakeBigger.setTitle(StringDecoder.decode("M\u0103re\u0219te"));
		itemMakeSmaller.setTitle(StringDecoder.decode("Mic\u0219oreaz\u0103"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean serifState = prefs.getBoolean("use_serif", true);
		boolean hyphenState = prefs.getBoolean("use_hyphens", true);
		final String serifText = "Serif";
		itemTurnSerif.setTitle(serifState ? "F\u0103r\u0103 "+serifText : serifText);
		final String hyphenText = "Cratime";
		itemHyphens.setTitle(hyphenState ? "F\u0103r\u0103 "+hyphenText : hyphenText);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume () {
		super.onResume();
		
		// Get tracker.
		Tracker t = ((MainApp) getApplication()).getTracker();

		// Set screen name.
		t.set("&cd", "View");
		// The book id is sent as the page path, so views are counted per book.
		t.set("&dp", String.valueOf(bookId));
		
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Starts from 16 when nothing is stored and clamps the result to 12..100. For example, 16 with
	 * +1 becomes 17, while 12 with -1 stays 12.
	 */
	private void changeTextSize(int amount) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int size = prefs.getInt("text_size", 16);
		size += amount;
		size = Math.min(Math.max(size, 12), 100);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("text_size", size);
		edit.apply();		
	}
	
	/**
	 * Preset to SUCCESS so that an ERROR reported by onInit from inside the constructor is seen
	 * here, and the engine is dropped.
	 */
	private void initTts() {
		initStatus = TextToSpeech.SUCCESS;
		tts = new TextToSpeech(this, this, "com.ivona.tts");
		if(initStatus == TextToSpeech.ERROR) {
			tts = null;
		}
	}
	
	/**
	 * Search is limited to this book in two ways. The id goes into appData, and the document
	 * filter is stored through DbProviderClient before the search UI opens.
	 */
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		long [] arr = { bookId };
		appData.putLongArray("docs", arr);
		// Setup the filter
		HashSet<Integer> set = new HashSet<Integer>();
		set.add(bookId);
		DbProviderClient client = new DbProviderClient(this);
		client.setDocuments(set);
		client.close();
		startSearch(null, false, appData, false);
		return true;
	}
	
	// DocumentStore
	
	@Override
	public final void addBookmark(long itemId) {
		// Only positive ids are inserted. INSERT OR IGNORE on rowid turns a repeat bookmark of the
		// same item into a no-op.
		if(itemId > 0) store.db.execSql(String.format("INSERT OR IGNORE INTO %s (rowid) VALUES(%d)", "i", Long.valueOf(itemId)));
	}

	@Override
	public final void onError(Exception e) {
	}
	
	// Listener
	
	public final void saveProgress(int position) {
		// Stop any (ongoing) processing
		if(tts != null && tts.isSpeaking()) tts.stop();
		// Speech stops on every position change. With book id 0 no row is written.
		if(bookId == 0) return;
		Database.CompiledStatement statement = store.db.compileStatement("INSERT OR REPLACE INTO l (a,b,c,d) VALUES (?,?,?,?)");
		if(statement != null) {
			statement.bindLong(1, position);
			statement.bindLong(2, bookId);
			// Seconds since the epoch, not milliseconds.
			statement.bindLong(3, System.currentTimeMillis() / 1000L);
			statement.bindLong(4, 1L);
			// A failed write is dropped silently, and the statement is still closed.
			try { statement.execute(); } catch(SQLiteException e) {}
			statement.closeStatement();
		}
	}
	
	@Override
	public final boolean speak(String text)
	{
		// Without an engine, the text is queued, an engine is started and false is returned, and
		// onInit speaks the text once ready. With an engine, QUEUE_FLUSH replaces anything queued,
		// and null only stops speech.
		if(tts == null) {
			pendingText = text;
			initTts();
			return false;
		} else {
			tts.stop();
			if(text != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
		return true;
	}

	@Override
	public LegalReferences.ItemSource getIndex() {
		return store;
	}
	@Override
	public HyphenCache getCache() {
		return hyphenCache;
	}
	@Override
	public LegalReferences.LoaderProvider getTable() {
		return store;
	}
}
