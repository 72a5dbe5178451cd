/*
 * Checks the email login screen's validation when it is opened from settings. Settings must start
 * it for result with request code 4. An empty password, a short password and a malformed address
 * each raise their own toast, leaving no session and the screen open. Only valid input finishes
 * the activity and stores both values.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ro.belvino.android.legi.R;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateActivityTest {
	@Test
	public void loginFromSettingsChecksPasswordThenEmail() {
		// LoginSession is static, so it is cleared first; otherwise a login from an earlier test
		// could satisfy the null check below.
		AuthenticateActivity.LoginSession.clear();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivityTest.click(settings, "authPref");
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(4, started.requestCode);
		AuthenticateActivity login = Robolectric.buildActivity(AuthenticateActivity.class, started.intent).setup().get();
		EditText email = login.findViewById(R.id.editTextEmail);
		EditText password = login.findViewById(R.id.editTextPassword);
		email.setText("ana@exemplu.ro");
		// The email is already valid here, so the toast can only come from the empty password.
		login.findViewById(R.id.buttonEmailLogin).performClick();
		assertEquals("Parola nu este introdusă", ShadowToast.getTextOfLatestToast());
		// Six characters, one short of the seven the next message asks for.
		password.setText("scurta");
		login.findViewById(R.id.buttonEmailLogin).performClick();
		assertEquals("Parola ta trebuie să aibă minim șapte caractere", ShadowToast.getTextOfLatestToast());
		password.setText("parola-lunga");
		// The password now passes; an address without a dotted domain is rejected.
		email.setText("ana@exemplu");
		login.findViewById(R.id.buttonEmailLogin).performClick();
		assertEquals("Adresa de email este invalidă", ShadowToast.getTextOfLatestToast());
		// A failed check neither records a session nor closes the screen.
		assertNull(AuthenticateActivity.LoginSession.getCurrent());
		assertFalse(login.isFinishing());
		email.setText("ana@exemplu.ro");
		login.findViewById(R.id.buttonEmailLogin).performClick();
		// A valid pair finishes the activity and stores both values exactly as typed.
		assertTrue(login.isFinishing());
		assertEquals("ana@exemplu.ro", AuthenticateActivity.LoginSession.getCurrent().email);
		assertEquals("parola-lunga", AuthenticateActivity.LoginSession.getCurrent().password);
	}
}
