/*
 * Robolectric tests of the course and race screens, run against a real app database. Before each
 * test, races() rebuilds the database through ScreensDb and inserts two courses and three races,
 * two of them on hill. Each test opens a screen with an Intent extra that holds a UUID as a
 * string, then reads or types into its views and clicks its buttons. It then checks the stored
 * rows through dl, and checks the queued actions through recorded().
 */
package com.brivoNia.gpsTrainer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.ActionRecord;
import com.brivoNia.gpsTrainer.ActionType;
import com.brivoNia.gpsTrainer.Altitude;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.Distance;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Race;
import com.brivoNia.gpsTrainer.TimeSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/**
 * The races of a course, and the details and edit screens of a course and of a race, opened with
 * the extras CourseActivity and RaceActivity pass: they show what the database holds, and an edit
 * is saved and queued for the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceScreensTest {
	/**
	 * Activity code 1 is "Running" because ScreensDb.open inserts each entry of SPORTS under its
	 * array index.
	 */
	private static final int RUNNING = 1;
	private DataLayer dl;
	private Course hill;
	private Race fast;
	private Race slow;
	private DateTime start;

	@Before
	public void races() {
		// ScreensDb.open closes the instance the previous test left open and recreates the
		// database, so each test sees only the rows inserted here.
		dl = ScreensDb.open();
		hill = new Course("Hill loop", RUNNING, "steep start", "runner", 0, Distance.FromKilometers(5),
				Altitude.FromMeters(100), Altitude.FromMeters(100), true);
		// A race on this second course lets the list test show that only the chosen course's races
		// are listed: two rows, not three.
		Course other = new Course("River path", RUNNING, "", "runner", 0, Distance.FromKilometers(3),
				Altitude.FromMeters(0), Altitude.FromMeters(0), true);
		dl.InsertCourse(hill);
		dl.InsertCourse(other);
		// All races share one start, so the edit screen's date can be compared with
		// start.toShortDateString().
		start = DateTime.Now();
		// 2*3600+5*60+9 = 7509 s shows as "02:05:09", and fast's 1530 s shows as "00:25:30". Slow
		// is inserted first, so the fastest-first order cannot come from insertion order.
		slow = race(hill, "tired", 2 * 3600 + 5 * 60 + 9);
		fast = race(hill, "windy", 25 * 60 + 30);
		race(other, "flat", 12 * 60);
	}

	private Race race(Course c, String comments, int seconds) {
		// Elapsed time comes from the end minus the start, and distance and altitudes are copied
		// from the course.
		Race r = new Race(UUID.randomUUID(), c.getCourseId(), comments, new TimeSpan(0), start,
				start.add(TimeSpan.FromSeconds(seconds)), c.getElapsedDistance(), c.getAltitudeGain(),
				c.getAltitudeLoss(), UUID.fromString("00000000-0000-0000-0000-000000000000"), true, "runner",
				DateTime.Now(), false, 0);
		dl.InsertRace(r);
		return r;
	}

	/**
	 * setup() takes the activity through create, start and resume. Idling the main looper then
	 * runs the work those steps posted before the test reads any views.
	 */
	private static <T extends Activity> T open(Class<T> screen, String key, UUID id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		i.putExtra(key, id.toString());
		T a = Robolectric.buildActivity(screen, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for the row with no view to recycle, so the row is read as the adapter
	 * renders it, without laying out the ListView.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Returns true on the first queued action whose type and UUID both match.
	 */
	private boolean recorded(ActionType type, UUID id) {
		for (ActionRecord r : dl.GetActions())
			if (r.getActionCode() == type && r.getUuid().equals(id))
				return true;
		return false;
	}

	@Test
	public void raceListShowsTheRacesOfTheCourseFastestFirst() {
		RaceActivity a = open(RaceActivity.class, "CourseId", hill.getCourseId());
		ListView list = a.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("00:25:30", text(list, 0, R.id.ElapsedTime));
		assertEquals("windy", text(list, 0, R.id.Comments));
		assertEquals("02:05:09", text(list, 1, R.id.ElapsedTime));
		assertEquals("tired", text(list, 1, R.id.Comments));
	}

	@Test
	public void courseDetailsAndAnEditOfTheCourse() {
		CourseDetailsActivity d = open(CourseDetailsActivity.class, "CourseId", hill.getCourseId());
		assertEquals("Hill loop", text(d, R.id.course_details_name));
		assertEquals("Running", text(d, R.id.course_details_course_type));
		assertEquals("3.1 mi", text(d, R.id.course_details_distance)); // Running is in English units
		// 100 m is 328.08 ft, shown with one decimal.
		assertEquals("328.1 ft", text(d, R.id.course_details_altitude_gain));
		assertEquals("steep start", text(d, R.id.course_details_comments));

		CourseEdit e = open(CourseEdit.class, "CourseId", hill.getCourseId());
		EditText name = (EditText) e.findViewById(R.id.courseName);
		EditText comments = (EditText) e.findViewById(R.id.courseComments);
		Spinner sport = (Spinner) e.findViewById(R.id.course_edit_spinner);
		assertEquals("Hill loop", name.getText().toString());
		assertEquals("steep start", comments.getText().toString());
		assertEquals("Running", sport.getSelectedItem().toString());

		// The padding checks that the saved name is trimmed to "Hill loop twice".
		name.setText("  Hill loop twice ");
		comments.setText("ride it");
		// The spinner item is chosen by its label rather than a fixed position.
		for (int i = 0; i < sport.getCount(); i++)
			if (sport.getItemAtPosition(i).toString().equals("Cycling"))
				sport.setSelection(i);
		e.findViewById(R.id.confirm).performClick();
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());

		Course saved = dl.SelectCourse(hill.getCourseId());
		assertEquals("Hill loop twice", saved.getName());
		assertEquals("ride it", saved.getComments());
		// The stored code is mapped back to its label, so the check does not depend on the code's
		// number.
		assertEquals("Cycling", dl.selectActivityValue(saved.getActivityCode()));
		assertTrue(recorded(ActionType.ModifyCourse, hill.getCourseId()));
	}

	@Test
	public void screensOpenedWithoutAnIdSurviveRecreation() {
		// No id extra is given, so recreate() drives saving and restoring state on screens that
		// loaded no row.
		Robolectric.buildActivity(CourseEdit.class).setup().recreate();
		Robolectric.buildActivity(RaceDetailsActivity.class).setup().recreate();
		Robolectric.buildActivity(RaceEdit.class).setup().recreate();
	}

	@Test
	public void typedTextSurvivesRecreationAndAPause() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RaceEdit.class).putExtra("RaceId", fast.getRaceId().toString());
		ActivityController<RaceEdit> race = Robolectric.buildActivity(RaceEdit.class, i).setup();
		((EditText) race.get().findViewById(R.id.race_comments)).setText("headwind all the way");
		// recreate() destroys and rebuilds the activity from its saved state. The typed text must
		// come back instead of the stored "windy".
		race.recreate();
		assertEquals("headwind all the way", text(race.get(), R.id.race_comments));
		// A full background-to-foreground cycle without recreation must also leave the typed text
		// in place.
		race.pause().stop().restart().start().resume();
		assertEquals("headwind all the way", text(race.get(), R.id.race_comments));

		i = new Intent(RuntimeEnvironment.getApplication(), CourseEdit.class).putExtra("CourseId", hill.getCourseId().toString());
		ActivityController<CourseEdit> course = Robolectric.buildActivity(CourseEdit.class, i).setup();
		((EditText) course.get().findViewById(R.id.courseComments)).setText("ride it");
		course.recreate();
		assertEquals("ride it", text(course.get(), R.id.courseComments));
		// The untouched field still shows the stored name after recreation.
		assertEquals("Hill loop", text(course.get(), R.id.courseName));
	}

	@Test
	public void raceDetailsAndAnEditOfTheRace() {
		RaceDetailsActivity d = open(RaceDetailsActivity.class, "RaceId", fast.getRaceId());
		assertEquals("Hill loop", text(d, R.id.race_details_name));
		assertEquals("windy", text(d, R.id.race_details_comments));
		assertEquals("00:25:30", text(d, R.id.race_details_elapsed_time));

		RaceEdit e = open(RaceEdit.class, "RaceId", fast.getRaceId());
		EditText comments = (EditText) e.findViewById(R.id.race_comments);
		assertEquals("windy", comments.getText().toString());
		assertEquals(start.toShortDateString(), text(e, R.id.race_details_date));
		assertEquals("00:25:30", text(e, R.id.race_details_elapsed_time));

		// cancel keeps the stored comments
		comments.setText("headwind all the way");
		e.findViewById(R.id.race_edit_cancel).performClick();
		// The database still holds the original comments after cancel.
		assertEquals("windy", dl.SelectRace(fast.getRaceId()).getComments());

		// A new edit screen is opened for the confirm path.
		e = open(RaceEdit.class, "RaceId", fast.getRaceId());
		((EditText) e.findViewById(R.id.race_comments)).setText("headwind all the way");
		e.findViewById(R.id.race_edit_confirm).performClick();
		assertTrue(e.isFinishing());
		assertEquals("headwind all the way", dl.SelectRace(fast.getRaceId()).getComments());
		// The other race on the same course is unchanged, so the update touched only the edited
		// race's row.
		assertEquals("tired", dl.SelectRace(slow.getRaceId()).getComments());
		assertTrue(recorded(ActionType.ModifyRace, fast.getRaceId()));
	}
}
