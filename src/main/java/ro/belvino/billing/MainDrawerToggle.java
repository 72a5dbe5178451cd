package ro.belvino.billing;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ro.belvino.android.legi.R;

/**
 * Subclass of ActionBarDrawerToggle built from the activity, drawer layout and toolbar; both overrides only call
 * super.
 */
final class MainDrawerToggle
  extends ActionBarDrawerToggle {
  final MainActivity this$0;

  MainDrawerToggle(MainActivity paramMainActivity, Activity paramActivity, DrawerLayout paramDrawerLayout, Toolbar paramToolbar) {
    super(paramActivity, paramDrawerLayout, paramToolbar, R.string.drawer_open, R.string.drawer_close);
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onDrawerOpened(View paramView) {
    super.onDrawerOpened(paramView);
  }
  
  @Override
  public final void onDrawerClosed(View paramView) {
    super.onDrawerClosed(paramView);
  }
}
