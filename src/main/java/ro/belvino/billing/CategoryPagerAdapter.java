/*
 * Supplies the eight category pages of a view pager nested inside a parent fragment, building each
 * page lazily with a type argument and caching it by position. The fragments array mirrors the
 * pages the pager currently holds: getItem and instantiateItem fill slots, destroyItem empties
 * them, and refreshAll and reloadAll call into whichever slots are filled.
 */
package ro.belvino.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Eight fixed category pages. titles, typeIds and the switch in getItem(int) share the same position
 * index, so all three must stay in step.
 */
final class CategoryPagerAdapter extends FragmentPagerAdapter {
	// Titles for static category fragments.
	private final static String[] titles = new String[] {
			"Altele",
			"Decrete",
			"Coduri",
			"Favorite",
			"Legi",
			"Ordonan\u0163e de Urgen\u0163\u0103",
			"Ordonan\u0163e",
			"Hot\u0103r\u00e2ri"
	};

	/**
	 * Entry i is passed to page i under the key "p", e.g. position 5 gets 5 and position 6 gets 4.
	 */
	private final static int[] typeIds = new int[] {
			0,
			2,
			1,
			2,
			1,
			5,
			4,
			3
	};

	/**
	 * One slot per page; its length, 8, is also what getCount reports, so it must match titles and
	 * typeIds.
	 */
	final Fragment[] fragments = new Fragment[8];

	public CategoryPagerAdapter(Fragment parent) {
		// The parent's child fragment manager keeps the pages attached to, and restored with, the
		// parent fragment.
		super(parent.getChildFragmentManager());
	}

	@Override
	public final int getCount() {
		return fragments.length;
	}

	@Override
	public final Fragment getItem(int index) {
		// A cached page is reused; a new one is built only for an empty slot, e.g. after
		// destroyItem cleared it.
		Fragment fragment = fragments[index];
		if (fragment == null) {
			Fragment frag = null;
			switch (index) {
			case 0:
				frag = new MiscDocsFragment();
				break;
			case 1:
				frag = new PapersByYearFragment();
				break;
			case 2:
				frag = new BookListFragment();
				break;
			case 3:
				frag = new BookListFragment();
				break;
			case 4:
				frag = new PapersByYearFragment();						
				break;						
			case 5:
				frag = new PapersByYearFragment();
				break;
			case 6:
				frag = new PapersByYearFragment();
				break;
			case 7:
				frag = new PapersByYearFragment();
				break;
			default:
				return null;
			}
			Bundle args = new Bundle();
			// Each page reads its category from argument "p"; index 7 yields a
			// PapersByYearFragment with p = 3.
			args.putInt("p", typeIds[index]);
			frag.setArguments(args);
			fragment = fragments[index] = frag;
		}
		return fragment;
	}

	/**
	 * The pager re-attaches a page it dropped, or one restored after a rebuild, without asking
	 * getItem, so the slot takes whatever page it shows.
	 */
	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		Object page = super.instantiateItem(container, position);
		fragments[position] = (Fragment) page;
		return page;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Clearing the slot keeps refreshAll and reloadAll from reaching a page the pager has
		// dropped.
		fragments[position] = null;
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		return titles[position];
	}

	/**
	 * Asks every held page that is a StepListener to refresh its data, skipping empty slots.
	 */
	public final void refreshAll() {
		for (int i = 0; i < fragments.length; i++) {
			Fragment onScreen = fragments[i];
			if (onScreen != null && onScreen instanceof MainActivity.StepListener)
				((MainActivity.StepListener)onScreen).refreshData();
		}
	}

	/**
	 * Same walk as refreshAll, but signals onDataChanged instead of refreshData.
	 */
	public final void reloadAll() {
		for (int i = 0; i < fragments.length; i++) {
			Fragment onScreen = fragments[i];
			if (onScreen != null && onScreen instanceof MainActivity.StepListener)
				((MainActivity.StepListener)onScreen).onDataChanged();
		}			
	}	
}
