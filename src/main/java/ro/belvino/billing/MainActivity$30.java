package ro.belvino.billing;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.b;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Subclass of b built from the activity, drawer layout and toolbar; both overrides only call
 * super.
 */
final class MainActivity$30
  extends b {
  final MainActivity this$0;

  MainActivity$30(MainActivity paramMainActivity, Activity paramActivity, DrawerLayout paramDrawerLayout, Toolbar paramToolbar) {
    super(paramActivity, paramDrawerLayout, paramToolbar);
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void a(View paramView) {
    super.a(paramView);
  }
  
  @Override
  public final void b(View paramView) {
    super.b(paramView);
  }
}
