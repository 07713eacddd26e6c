/*
 * Each test starts a local trainer service, fills the Signup screen through fill with one
 * applicant's details, presses the sign-up button and checks both what the screen did and what the
 * service stored. The sign-up request runs off the main thread, so tests that reach the service
 * poll with TrainerTestSupport.waitUntil, which keeps idling the main looper. The malformed-email
 * test only idles once because that refusal happens on screen. tearDown stops the service after
 * every test.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.brivoNia.gpsTrainer.activity.Signup;
import com.brivoNia.gpsTrainer.stubs.TrainerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Sign up through the Signup screen against the local trainer service. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
	private TrainerService service;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// startTrainerService also writes this service's URL into the WebServiceUrl preference, so
		// the screen sends its requests to this instance rather than a real server.
		service = TrainerTestSupport.startTrainerService(app);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private Signup fill(String login, String email) {
		Signup s = Robolectric.buildActivity(Signup.class).setup().get();
		// Idling runs the work posted during setup before the fields are written, so that work
		// cannot overwrite them; the Country spinner is left at its default.
		shadowOf(Looper.getMainLooper()).idle();
		text(s, R.id.UserName, login);
		text(s, R.id.Password, "pw 1");
		text(s, R.id.Email, email);
		text(s, R.id.FirstName, "Ann");
		text(s, R.id.LastName, "Runner");
		((RadioButton) s.findViewById(R.id.isFemale)).setChecked(true);
		text(s, R.id.BirthDate, "08/03/1957");
		text(s, R.id.Phone, "(800) 555-1212");
		text(s, R.id.Street, "1 Main St");
		text(s, R.id.City, "Springfield");
		return s;
	}

	private static void text(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void validSignupCreatesAccountAndSignsIn() throws Exception {
		final Signup s = fill("ann", "ann@example.com");
		s.findViewById(R.id.signup_button).performClick();
		TrainerTestSupport.waitUntil("sign-up finishes", () -> s.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		Map<String, String> stored = service.user("ann");
		assertNotNull(stored);
		assertEquals("ann@example.com", stored.get("Email"));
		assertEquals("pw 1", stored.get("Password"));
		// 30 days from now
		long days = (java.time.Instant.parse(stored.get("ExpirationDate").replace("+00:00", "Z")).toEpochMilli()
				- System.currentTimeMillis()) / 86400000L;
		assertTrue(days >= 29 && days <= 30);

		assertEquals("ann", Globals.getInstance(app).getSignIn());
		assertTrue(DataLayer.getInstance(app).databaseInitialized());
		assertNotNull(DataLayer.getInstance(app).SignIn("ann", "pw 1"));
	}

	@Test
	public void sameLoginAgainIsRefusedAsDuplicate() throws Exception {
		// This stores "ann" in the service directly, before the screen is used, so the screen's
		// request collides with an existing login.
		new WebService(app).insertUser(WebServiceTest.user("ann", "first@example.com"));

		final Signup s = fill("ann", "second@example.com");
		s.findViewById(R.id.signup_button).performClick();
		// The service's duplicate error reaches the user only as this toast text, so the wait is
		// keyed on it.
		TrainerTestSupport.waitUntil("the duplicate is reported", () -> "DuplicateUserName".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(s.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		assertTrue(s.findViewById(R.id.UserName).hasFocus());
		assertEquals("first@example.com", service.user("ann").get("Email"));
		// The stored email is unchanged and the count is still one, which shows the refused
		// request wrote nothing.
		assertEquals(1, service.users().size());
	}

	@Test
	public void malformedEmailIsRefusedOnScreen() {
		Signup s = fill("ann", "ann@example");
		s.findViewById(R.id.signup_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Not a valid email address", ShadowToast.getTextOfLatestToast());
		assertTrue(s.findViewById(R.id.Email).hasFocus());
		assertFalse(s.isFinishing());
		// An empty user list proves the request never left the screen.
		assertTrue(service.users().isEmpty());
	}

	@Test
	public void stateSelectedForUsIsSentAfterAnotherCountryWasPicked() throws Exception {
		final Signup s = fill("ann", "ann@example.com");
		Spinner country = (Spinner) s.findViewById(R.id.Country);
		List<String> codes = Arrays.asList(app.getResources().getStringArray(R.array.countries_values));
		country.setSelection(codes.indexOf("AR"));
		// Idling lets the selection listener react to AR before Province is typed; switching back
		// to US afterwards checks that the State spinner's value, not the stale "BA", is what gets
		// sent.
		shadowOf(Looper.getMainLooper()).idle();
		text(s, R.id.Province, "BA");
		country.setSelection(codes.indexOf("US"));
		shadowOf(Looper.getMainLooper()).idle();

		s.findViewById(R.id.signup_button).performClick();
		TrainerTestSupport.waitUntil("sign-up finishes", () -> s.isFinishing());
		assertEquals(((Spinner) s.findViewById(R.id.State)).getSelectedItem().toString(), service.user("ann").get("State"));
	}
}
