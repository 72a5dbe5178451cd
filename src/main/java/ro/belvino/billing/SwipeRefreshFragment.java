/*
 * Base for fragments with a pull-to-refresh layout. It caches the hosting MainActivity in
 * onCreate. On a pull it asks the activity to start an update and registers itself as the update's
 * owner, or hides the spinner if the update did not start. Subclasses must call
 * super.onViewCreated to wire the layout.
 */
package ro.belvino.billing;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import ro.belvino.android.legi.R;

public abstract class SwipeRefreshFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {

	protected MainActivity activity;
	private SwipeRefreshLayout swipeRefresh;

	@Override
	public final void onRefresh() {
		if (!activity.startUpdate(false))
			stopRefreshing();
		else
			activity.updateTask = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (MainActivity) getActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeDownLayout);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.refresh_1);
		swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.primary_dark);
	}

	public final void stopRefreshing() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
	}
}
