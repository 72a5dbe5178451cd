// Stand-in for the Facebook SDK's login button: there is no Facebook sign-in here, so a click reports that to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button implements View.OnClickListener {
    private com.facebook.i<com.facebook.login.o> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0)
            setText("Log in with Facebook");
        setOnClickListener(this);
    }

    public void registerCallback(com.facebook.f callbackManager, com.facebook.i<com.facebook.login.o> callback) {
        if (!(callbackManager instanceof com.facebook.internal.d))
            throw new com.facebook.k("Unexpected CallbackManager, please use the provided Factory.");
        ((com.facebook.internal.d) callbackManager).loginCallback = callback;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (callback != null)
            callback.a(new com.facebook.k("Facebook sign-in is not available"));
    }
}
