// Stand-in for the Facebook SDK's login callback: a() when the login completes, a(error) when it fails.
package com.facebook;

public interface i<T> {
    void a();

    void a(k error);
}
