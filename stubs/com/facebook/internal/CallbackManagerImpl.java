// Stand-in for the Facebook SDK's callback manager: hands an OK result for the login request code to the registered callback.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

public final class CallbackManagerImpl implements com.facebook.CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public com.facebook.FacebookCallback<com.facebook.login.LoginResult> loginCallback;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null)
            return false;
        // Results other than OK call nothing here; the real manager reports a cancel or error.
        if (resultCode == Activity.RESULT_OK)
            loginCallback.onSuccess();
        return true;
    }
}
