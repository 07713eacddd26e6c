/*
 * Runs WebService against a local TrainerService that is started before each test and stopped
 * after it. The "WebServiceUrl" preference is pointed at that service before each WebService is
 * built. The whole class runs with the default time zone moved off UTC and puts the machine's zone
 * back afterwards. The tests cover inserting a user, reading it back and refusing a duplicate
 * login; a course and a race passing through the download flags; SOAP date parsing; and what the
 * calls return once the service is stopped.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.brivoNia.gpsTrainer.stubs.TrainerService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;

/** WebService against the local trainer service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	private TrainerService service;
	private Application app;
	private WebService ws;
	private static TimeZone machineZone;

	/** Dates must name the same instant on a device in any zone, so these tests run away from UTC. */
	@BeforeClass
	public static void awayFromUtc() {
		machineZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
	}

	@AfterClass
	public static void backToMachineZone() {
		TimeZone.setDefault(machineZone);
	}

	@Before
	public void setUp() throws Exception {
		service = new TrainerService();
		service.start();
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the URL is stored before the WebService below is
		// constructed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceUrl", service.getUrl()).commit();
		ws = new WebService(app);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Users built here differ only by login and email, so a second call with the same login tests
	 * duplicate detection; the expiration date is set relative to now.
	 */
	static User user(String login, String email) {
		return new User(login, "secret", "Ann", "Runner", "US", "1 Main St", "Springfield", "IL", email,
				DateTime.fromDate(new java.util.Date(315532800000L)), false, 0, true, "(800)555-1212", true,
				DateTime.Now().add(TimeSpan.FromSeconds(2592000)));
	}

	@Test
	public void insertedUserReadsBackAndSameLoginIsDuplicate() {
		User u = user("ann", "ann@example.com");
		assertEquals(WebService.INSERT_USER_SUCCESSFUL, ws.insertUser(u));

		User back = ws.GetUser("ann");
		assertNotNull(back);
		assertEquals("secret", back.getPassword());
		assertEquals("Runner", back.getLastName());
		assertEquals("Springfield", back.getCity());
		assertEquals("ann@example.com", back.getEmail());
		// The birth date must come back exactly to the tick, while the expiration date is compared
		// only to the millisecond, at 10000 ticks per millisecond.
		assertEquals(u.getBirthDate().getTicks(), back.getBirthDate().getTicks());
		assertFalse(back.IsMale());
		assertTrue(back.IsActive());
		assertEquals(u.getExpirationDate().getTicks() / 10000, back.getExpirationDate().getTicks() / 10000);
		// An unknown login gives null rather than an exception.
		assertNull(ws.GetUser("nobody"));

		// A second insert with the same login returns "DuplicateUserName" instead of the success
		// constant, even though the email differs.
		assertEquals("DuplicateUserName", ws.insertUser(user("ann", "other@example.com")));
	}

	@Test
	public void downloadedCourseAndRaceComeBack() {
		ws.insertUser(user("ann", "ann@example.com"));
		UUID courseId = UUID.randomUUID();
		Course c = new Course("Lake loop", 1, "flat", "ann", 2, Distance.FromKilometers(5.5),
				Altitude.FromKilometers(0.04), Altitude.FromKilometers(0.03), true, courseId);
		ws.insertCourseOnServer(c);
		Race r = new Race(c);
		// The finish is set 1500 s after the start, and the downloaded race reports that span as
		// its goal time.
		r.setFinishTime(DateTime.fromTicks(r.getStartTime().getTicks() + TimeSpan.FromSeconds(1500).Ticks));
		ws.insertRace(r);

		// The course and race are listed for download only after these calls; InhibitRaceDownload
		// below takes the race off the list again.
		ws.EnableCourseDownload(courseId, "ann");
		ws.EnableRaceDownload(r.getRaceId().toString(), "ann");

		Hashtable<UUID, Course> courses = ws.selectDownloadedCourses("ann");
		assertEquals(1, courses.size());
		Course cb = courses.get(courseId);
		assertEquals("Lake loop", cb.getName());
		assertEquals(5.5, cb.getElapsedDistance().ToKilometers().getValue(), 1e-9);
		assertEquals(2, cb.getLaps());
		assertEquals("ann", cb.getLogin());

		Hashtable<UUID, Race> races = ws.selectDownloadedRaces("ann");
		assertEquals(1, races.size());
		Race rb = races.get(r.getRaceId());
		assertEquals(courseId, rb.getCourseId());
		assertEquals(TimeSpan.FromSeconds(1500).Ticks, rb.getGoalTime().Ticks);
		assertEquals(r.getStartTime().getTicks() / 10000, rb.getStartTime().getTicks() / 10000);

		ws.InhibitRaceDownload(r.getRaceId().toString(), "ann");
		assertTrue(ws.selectDownloadedRaces("ann").isEmpty());
	}

	@Test
	public void soapDatesNameOneInstantHoweverTheirZoneIsWritten() {
		long utc = DateTime.fromDate(new java.util.Date(1251987723925L)).getTicks(); // 2009-09-03T14:22:03.925Z
		long ms = 10000;
		assertEquals(utc, DateTime.soapParse("2009-09-03T14:22:03.925Z").getTicks());
		assertEquals(utc - 925 * ms, DateTime.soapParse("2009-09-03T14:22:03Z").getTicks());
		// 08:22 at -06:00 and 20:22 at +06:00 both name 14:22 UTC; the offset may also be written
		// without a colon.
		assertEquals(utc, DateTime.oldsoapParse("2009-09-03T08:22:03.925-06:00").getTicks());
		assertEquals(utc, DateTime.oldsoapParse("2009-09-03T20:22:03.925+06:00").getTicks());
		assertEquals(utc - 925 * ms, DateTime.oldsoapParse("2009-09-03T08:22:03-0600").getTicks());
		// A fraction of .9 is 900 ms, which is 25 ms before the .925 instant.
		assertEquals(utc - 25 * ms, DateTime.oldsoapParse("2009-09-03T14:22:03.9Z").getTicks());
	}

	@Test
	public void silentServiceGivesNull() {
		ws.insertUser(user("ann", "ann@example.com"));
		// With the service down, lookups give null or an empty table, and writes report failure as
		// a returned value rather than an exception.
		service.stop();

		assertNull(ws.GetUser("ann"));
		assertNull(ws.getUserStatus("ann"));
		assertNull(ws.selectCourse(UUID.randomUUID().toString()));
		assertNull(ws.selectWaypoints(UUID.randomUUID()));
		assertTrue(ws.selectDownloadedCourses("ann").isEmpty());
		assertFalse(ws.setC2DMRegistrationId("ann", "reg"));
		assertFalse(WebService.INSERT_USER_SUCCESSFUL.equals(ws.insertUser(user("bob", "bob@example.com"))));
	}

	@Test(expected = IllegalStateException.class)
	public void silentServiceFailsADelete() {
		service.stop();

		// Unlike the calls above, a delete against a stopped service throws IllegalStateException.
		ws.DeleteRace(UUID.randomUUID(), "ann");
	}
}
