/*
 * Drives CourseActivity under Robolectric against a database holding two courses. It checks the
 * list the loader fills, the race screen a tap starts, and the delete confirmation reached from
 * the context menu. Each test builds the activity and then waits until the adapter holds both
 * courses, because the loader fills it after setup returns. Dialogs and menus are reached through
 * ShadowAlertDialog, and the main looper is idled so that queued UI work runs before each check.
 * The delete test also checks the DataLayer directly, along with the action queued for the server.
 */
package com.brivoNia.gpsTrainer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.ActionRecord;
import com.brivoNia.gpsTrainer.ActionType;
import com.brivoNia.gpsTrainer.Altitude;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Distance;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.TrainerTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The course list: it shows the courses of the database through its loader, a tap opens the races
 * of the course, and a delete from the context menu asks first and removes the course on OK.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseListTest {
	private DataLayer dl;
	private Course hill;
	private Course river;

	@Before
	public void courses() {
		// A fresh DataLayer for each test; the activity and the assertions read the same database.
		dl = ScreensDb.open();
		hill = course("Hill loop");
		river = course("River path");
		// River path is inserted first, yet the tests expect Hill loop at position 0, so the list
		// order is not insertion order.
		dl.InsertCourse(river);
		dl.InsertCourse(hill);
	}

	/**
	 * The two courses differ only in name.
	 */
	private static Course course(String name) {
		return new Course(name, 1, "", "runner", 0, Distance.FromKilometers(5), Altitude.FromMeters(40),
				Altitude.FromMeters(40), true);
	}

	private static String name(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// Builds a new row from the adapter instead of reading an on-screen child, so any position
		// can be read.
		return ((TextView) a.getView(position, null, list).findViewById(R.id.course_row_name)).getText().toString();
	}

	@Test
	public void listsTheCoursesAndATapOpensTheirRaces() throws InterruptedException {
		CourseActivity a = Robolectric.buildActivity(CourseActivity.class).setup().get();
		ListView list = a.getListView();
		TrainerTestSupport.waitUntil("the courses are listed", () -> list.getAdapter().getCount() == 2);
		assertEquals("Hill loop", name(list, 0));
		assertEquals("River path", name(list, 1));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(RaceActivity.class.getName(), started.getComponent().getClassName());
		// The course id travels as a string under the "CourseId" extra.
		assertEquals(river.getCourseId().toString(), started.getStringExtra("CourseId"));
	}

	@Test
	public void aTapOnACourseRemovedBeforeTheListReloadedOpensNothing() throws InterruptedException {
		CourseActivity a = Robolectric.buildActivity(CourseActivity.class).setup().get();
		ListView list = a.getListView();
		TrainerTestSupport.waitUntil("the courses are listed", () -> list.getAdapter().getCount() == 2);
		// removed as a sync removes it, so the list still shows it
		dl.DeleteCourse(river.getCourseId());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		// Tapping the stale row starts nothing and leaves the list screen open.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(false, a.isFinishing());
	}

	@Test
	public void deleteAsksAndRemovesTheCourseOnOk() throws InterruptedException {
		CourseActivity a = Robolectric.buildActivity(CourseActivity.class).setup().get();
		ListView list = a.getListView();
		TrainerTestSupport.waitUntil("the courses are listed", () -> list.getAdapter().getCount() == 2);

		// long-press "River path" and choose Delete
		deleteFromContextMenu(a, list, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.alert_dialog_delete_course_title), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs queued main-thread work, so any deletion that Cancel had queued would already show
		// in the database.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(dl.SelectCourse(river.getCourseId()));

		deleteFromContextMenu(a, list, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The course leaves the list only after the loader reloads, so the count is polled until
		// it drops to 1.
		TrainerTestSupport.waitUntil("the list shrinks", () -> list.getAdapter().getCount() == 1);
		assertEquals("Hill loop", name(list, 0));
		assertNull(dl.SelectCourse(river.getCourseId()));
		assertNotNull(dl.SelectCourse(hill.getCourseId()));
		// the deletion is queued for the server
		boolean recorded = false;
		for (ActionRecord r : dl.GetActions())
			recorded |= r.getActionCode() == ActionType.DeleteCourse && r.getUuid().equals(river.getCourseId());
		assertEquals(true, recorded);
	}

	private static void deleteFromContextMenu(CourseActivity a, ListView list, int position) {
		// Idling first lets the list lay out its children before one is long-pressed.
		shadowOf(Looper.getMainLooper()).idle();
		// Uses the child index as the adapter position, which holds while the list shows its first
		// row at the top.
		list.getChildAt(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(a.getString(R.string.menu_delete_course)))
				shadowOf(menu).clickOnItem(i);
		// Lets the confirmation dialog that the chosen item opens appear before the caller fetches
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
