// Stand-in for the Facebook SDK's login result type.
package com.facebook.login;

/**
 * Empty here; the real result carries the access token and permissions.
 */
public final class LoginResult {
}
