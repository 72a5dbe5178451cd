// Stand-in for the Facebook SDK's login callback: onSuccess() when the login completes (the real one is also handed the LoginResult), onError(error) when it fails.
package com.facebook;

/**
 * No onCancel here, unlike the real callback.
 */
public interface FacebookCallback<T> {
    void onSuccess();

    void onError(FacebookException error);
}
