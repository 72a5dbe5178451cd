/*
 * Hooks the drawer layout to the toolbar's navigation button through the support library's drawer
 * toggle. It keeps the main activity as well as the separate host Activity that the toggle itself
 * is built on.
 */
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
  final MainActivity activity;

  MainDrawerToggle(MainActivity activity, Activity host, DrawerLayout drawerLayout, Toolbar toolbar) {
    // The two string resources are the accessibility descriptions the toggle gives for its open
    // and close actions.
    super(host, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    this.activity = activity;
  }
  
  @Override
  public final void onDrawerOpened(View drawerView) {
    super.onDrawerOpened(drawerView);
  }
  
  @Override
  public final void onDrawerClosed(View drawerView) {
    super.onDrawerClosed(drawerView);
  }
}
