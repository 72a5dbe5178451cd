/*
 * Shows a login screen that takes either an email and password or a Facebook login, and reports
 * the outcome through the static LoginSession holder instead of an activity result. onCreate fills
 * in the email from preferences and wires the three clickable views to onClick. On API 15 and
 * above it also creates a callback manager, and onActivityResult forwards results to it. Email
 * login is checked in submitLogin, stored with LoginSession.create, and then the screen finishes;
 * a successful Facebook login clears LoginSession and finishes.
 */
package ro.belvino.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.regex.Pattern;

import ro.belvino.android.legi.R;

public class AuthenticateActivity extends Activity implements View.OnClickListener {
    private static final Pattern emailPattern = Pattern.compile(
            "[a-zA-Z0-9\\+\\._%\\-]{1,256}" +
                    "@" +
                    "[a-zA-Z0-9]" +
                    "[a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9]" +
                    "[a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );
    /**
     * Stays null below API 15, where no login button is wired, so onActivityResult checks it
     * before forwarding.
     */
    private CallbackManager callbackManager = null;
    private EditText emailText;

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // The forgot-password flow submits a placeholder password that passes the length check
    private void submitLogin(boolean forgotPassword) {
        EditText passwordText = findViewById(R.id.editTextPassword);
        String password = forgotPassword ? "1234567" : passwordText.getText().toString();
        if (password.length() < 7) {
            showToast(password.length() > 0 ? "Parola ta trebuie să aibă minim șapte caractere" : "Parola nu este introdusă");
            passwordText.requestFocus();
            return;
        }
        String email = this.emailText.getText().toString();
        if (!emailPattern.matcher(email).matches()) {
            showToast("Adresa de email este invalidă");
            this.emailText.requestFocus();
            return;
        }
        LoginSession.create(email, password);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.callbackManager != null)
            this.callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The terms text opens its page in a browser, and the two buttons differ only in whether
        // submitLogin uses the typed password; any other view is ignored.
        if (id != R.id.txtTerms) {
            switch (id) {
                case R.id.buttonEmailLogin:
                    submitLogin(false);
                    return;
                case R.id.buttonForgotPassLogin:
                    submitLogin(true);
                    return;
                default:
                    return;
            }
        } else {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://lawapp.example/legislativ/android/termeni"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Nici un browser instalat pentru a putea naviga la pagina ceruta", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        this.emailText = findViewById(R.id.editTextEmail);
        // Fills in the email stored under the "lEA" preference key; the field stays empty when the
        // key is absent.
        String email = ((MainApp) getApplication()).getPreferences().getString("lEA", null);
        if (email != null) {
            this.emailText.setText(email);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            LoginButton loginButton = findViewById(R.id.fb_login_button);
            this.callbackManager = new CallbackManagerImpl();
            FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
                @Override
                public final void onSuccess() {
                    // After a Facebook login, LoginSession.getCurrent returns null.
                    LoginSession.clear();
                    AuthenticateActivity.this.finish();
                }

                @Override
                public final void onError(FacebookException exception) {
                    AuthenticateActivity.this.showToast("Eroare facebook: " + exception);
                }
            };
            // Registers the login callback with the callback manager under the login request code,
            // the same value onActivityResult later passes to callbackManager.onActivityResult.
            loginButton.registerCallback(this.callbackManager, callback);
        }
        findViewById(R.id.buttonEmailLogin).setOnClickListener(this);
        findViewById(R.id.buttonForgotPassLogin).setOnClickListener(this);
        findViewById(R.id.txtTerms).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view named Login to the application's tracker, only on API 9 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            com.google.android.gms.analytics.Tracker tracker = ((MainApp) getApplication()).getTracker();
            tracker.set("&cd", "Login");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Process-wide holder for the last email login: getCurrent returns null until create runs and
     * again after clear, and each create replaces the previous session.
     */
    public static final class LoginSession {
        private static LoginSession current = null;
        public String email;
        public String password;

        private LoginSession(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public static LoginSession getCurrent() {
            return current;
        }

        public static void create(String email, String password) {
            current = new LoginSession(email, password);
        }

        public static void clear() {
            current = null;
        }
    }
}
