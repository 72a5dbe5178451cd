// Stand-in for the Facebook SDK's login button: there is no Facebook sign-in here, so a click reports that to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button implements View.OnClickListener {
    private com.facebook.FacebookCallback<com.facebook.login.LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0)
            setText("Log in with Facebook");
        setOnClickListener(this);
    }

    public void registerCallback(com.facebook.CallbackManager callbackManager, com.facebook.FacebookCallback<com.facebook.login.LoginResult> callback) {
        if (!(callbackManager instanceof com.facebook.internal.CallbackManagerImpl))
            throw new com.facebook.FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        ((com.facebook.internal.CallbackManagerImpl) callbackManager).loginCallback = callback;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // With no callback a click does nothing here, while the real button still starts the
        // login.
        if (callback != null)
            callback.onError(new com.facebook.FacebookException("Facebook sign-in is not available"));
    }
}
