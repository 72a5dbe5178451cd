// Stand-in for the Play services task base class that com.google.android.gms.f.e extends.
package com.google.android.gms.f;

public abstract class a_2<TResult> {
}
