/*
 * Hosts the main screen: a ViewPager of category pages, an install button, and an options menu
 * whose items depend on what the activity has selected. Menu visibility is decided from the
 * activity's selectedInstalled and pendingInstall sets. The fragment registers itself as the
 * activity's contentFragment while its view exists. The pager adapter is kept across view
 * recreation, so only the first view creation jumps to a fixed page. The install button hands the
 * pending installs to the activity, empties the selection and reloads every page.
 */
package ro.belvino.billing;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import ro.belvino.android.legi.R;

public final class MainFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

	private MainActivity activity;
	ViewPager pager = null;
	CategoryPagerAdapter pagerAdapter = null;

	@Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// turn on this fragment's options menu
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.frag_main, container, false);
	}

	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity or this cast throws ClassCastException. Every later
		// method relies on this field being set.
		activity = (MainActivity)getActivity();
	}

	@Override public final void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// With installed items selected, only search and delete stay visible. With pending
		// installs, update, search and the tools items hide. With neither, every item except
		// delete shows.
		final boolean haveSelected = activity.selectedInstalled.size() > 0;
		final boolean haveSelectedInstall = activity.pendingInstall.size() > 0;
		MenuItem updItem = menu.findItem(R.id.menu_update);
		if (updItem != null)
			updItem.setVisible(!haveSelected && !haveSelectedInstall);
		MenuItem itemSearch = menu.findItem(R.id.menu_search);
		if (itemSearch != null)
			itemSearch.setVisible(!haveSelectedInstall);
		MenuItem delItem = menu.findItem(R.id.menu_delete);
		if (delItem != null)
			delItem.setVisible(haveSelected);
		// Unlike the three items above, these are used without a null check, so R.menu.main must
		// define them.
		menu.findItem(R.id.menu_db_tools).setVisible(!haveSelected && !haveSelectedInstall);
		menu.findItem(R.id.menu_db_check).setVisible(!haveSelected && !haveSelectedInstall);
		menu.findItem(R.id.menu_about).setVisible(!haveSelected && !haveSelectedInstall);
	}

	@Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
	}

	@Override public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The activity reaches this fragment through contentFragment until onDestroyView() clears it.
		activity.contentFragment = this;
		view.findViewById(R.id.buttonInst).setOnClickListener(this);
		pager = (ViewPager) view.findViewById(R.id.viewPager);
		// The adapter survives onDestroyView because the fragment instance persists, so firstLoad
		// is true only for the first view.
		final boolean firstLoad = null == pagerAdapter;
		view.findViewById(R.id.pagerTabStrip);
		if (null == pagerAdapter)
			pagerAdapter = new CategoryPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		// On first creation the pager opens at page index 3. Later recreations don't force a page.
		if (firstLoad)
			pager.setCurrentItem(0x3);
		// notify the pager and the adapter's observers that the data changed
		pagerAdapter.notifyDataSetChanged();
	}

	final void refreshPages() {
		pagerAdapter.refreshAll();
	}

	final void setCurrentPage(int page) {
		pager.setCurrentItem(page);
	}

	@Override public final void onDestroyView() {
		activity.contentFragment = null;
		super.onDestroyView();
	}

	@Override public final void onClick(View clickSrc) {
		switch (clickSrc.getId()) {
			case R.id.buttonInst: {
				MainActivity main = activity;
				main.startInstall(main.pendingInstall, true);
				// After startInstall receives the current set, a new empty set replaces the field
				// instead of clearing it. This leaves the object passed to startInstall as it was.
				main.pendingInstall = new HashSet<>();
				// This goes through main.contentFragment, which onViewCreated set to this fragment
				// and onDestroyView clears, so it works only while the view exists.
				main.contentFragment.pagerAdapter.reloadAll();
				clickSrc.setVisibility(View.GONE);
				break;
			}
		}
	}

	@Override public final void onDestroy() {
		super.onDestroy();
	}
}
