// Stand-in for the Facebook SDK's access token: with no Facebook sign-in here there is never a current token.
package com.facebook;

public final class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        // Always null here; a real token returns its string.
        return null;
    }

    public String getUserId() {
        return null;
    }
}
