/*
 * Lists stored courses and sends the user from them to the race, edit, details, creation,
 * preferences, data and about screens. A support-library loader runs fetchAllCourses off the main
 * thread and hands each cursor to a SimpleCursorAdapter. Changes made elsewhere trigger a reload
 * by notifying the uri field, which the loader's cursor watches. The chosen course is kept in
 * courseId, taken at creation from saved state or intent extras and later from list positions by
 * re-querying fetchAllCourses; each action reads it. The results of launched screens decide
 * whether the list is refreshed, synchronization starts or an error is shown.
 */
package com.brivoNia.gpsTrainer.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.brivoNia.gpsTrainer.CursorLoader;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.dialog.AlertDialog;
import com.brivoNia.gpsTrainer.dialog.AskPermissionDialog;

import java.util.UUID;

public class CourseActivity extends FragmentListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int ACTIVITY_DATA = 2;
    private static final int ACTIVITY_ABOUT = 3;
    private static final int ACTIVITY_RACE = 4;
    private static final int ACTIVITY_GPS_INFO = 5;
    private static final int ACTIVITY_DETAILS = 6;
    private static final int ACTIVITY_PREFERENCES = 8;

    /**
     * Menu item ids counted from Menu.FIRST (1): insert 1, edit 2, details 3, preferences 4, data
     * 5, GPS info 6, about 8, delete 9, move 10, context edit 11, context details 12, so the ids
     * are all distinct and the two menu handlers cannot confuse them.
     */
    private static final int INSERT_ID = Menu.FIRST;
    private static final int EDIT_ID = INSERT_ID + 1;
    private static final int DETAILS_ID = INSERT_ID + 2;
    private static final int PREFERENCES_ID = INSERT_ID + 3;
    private static final int ABOUT_ID = INSERT_ID + 7;
    private static final int DATA_ID = INSERT_ID + 4;
    private static final int GPS_INFO_ID = INSERT_ID + 5;

    private static final int DELETE_ID = INSERT_ID + 8;
    private static final int MOVE_TO_SERVER_ID = INSERT_ID + 9;
    private static final int CONTEXT_EDIT_ID = INSERT_ID + 10;
    private static final int CONTEXT_DETAILS_ID = INSERT_ID + 11;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_DELETE_COURSE = 1;
    private static final int DIALOG_MOVE_COURSE_TO_SERVER = 2;

    private SimpleCursorAdapter courseAdapter;
    /**
     * The course that the next action applies to, or null when none is chosen; it is saved under
     * the same CourseId key that is read from the intent.
     */
    private UUID courseId;

    /**
     * Confirmation before deleting; on consent it removes the course held in courseId at that
     * moment and refreshes the list.
     */
    class DeleteCourseDialog extends AskPermissionDialog {

        public DeleteCourseDialog(Context context, int titleResourceId) {
            super(context, titleResourceId);
        }

        @Override
        public void permissionGranted() {
            deleteCourse();
            notifyDatabaseChange();
        }
    }
    private DeleteCourseDialog deleteCourseDialog = null;

    /**
     * Confirmation before moving the course in courseId to the server, followed by a list refresh.
     */
    class MoveCourseDialog extends AskPermissionDialog {
        public MoveCourseDialog(Context context, int titleResourceId) {
            super(context, titleResourceId);
        }

        @Override
        public void permissionGranted() {
            DataLayer.getInstance(getApplicationContext()).MoveCourseToServer(courseId);
            notifyDatabaseChange();
        }
    }
    private MoveCourseDialog moveCourseDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The button is disabled before creation is launched so a second tap cannot start another
        // CourseCreate; onActivityResult re-enables it whatever the result.
        View.OnClickListener newCourseButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;

                b.setEnabled(false);
                createCourse();
            }
        };

        setContentView(R.layout.course_list);
        deleteCourseDialog = new DeleteCourseDialog(this, R.string.alert_dialog_delete_course_title);
        moveCourseDialog = new MoveCourseDialog(this, R.string.alert_dialog_move_course_title);
        // The adapter starts without a cursor and must exist before the loader delivers one,
        // because onLoadFinished hands its cursor to courseAdapter.
        fillData();

        /* Prepare the loader.  Either re-connect with an existing one,
         * or start a new one. */
        getSupportLoaderManager().initLoader(0, null, this);

        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        Button newCourseButton = (Button) findViewById(R.id.new_course_button);
        newCourseButton.setOnClickListener(newCourseButtonListener);

        // Saved state is checked before the launching intent, so a course chosen before
        // re-creation is kept even if the intent names another; a string that is not a UUID makes
        // UUID.fromString throw.
        String val = null;
        if (savedInstanceState != null) {
            val = savedInstanceState.getString("CourseId");
        }

        if (val == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                val = extras.getString("CourseId");
            }
        }
        courseId = (val != null) ? UUID.fromString(val) : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the Name column of each row onto the row layout's text view; if building the adapter
     * fails, the error is logged instead of thrown and courseAdapter stays unset.
     */
    private void fillData() {
        String[] from = new String[] { "Name" };
        int[] to = new int[] { R.id.course_row_name };

        try {
            courseAdapter = new SimpleCursorAdapter(this, R.layout.course_row, null, from, to);
            setListAdapter(courseAdapter);
        } catch (Exception e) {
            Logging.getLogErrors(this.getApplicationContext()).LogCrash(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, INSERT_ID, 0, R.string.menu_insert_course);
        menu.add(0, EDIT_ID, 0, R.string.menu_edit_course);
        menu.add(0, DETAILS_ID, 0, R.string.menu_course_details);
        menu.add(0, PREFERENCES_ID, 0, R.string.menu_options);
        menu.add(0, DATA_ID, 0, R.string.menu_data);
        menu.add(0, ABOUT_ID, 0, R.string.menu_about);

        return true;
    }

    /**
     * Uses the list's selected row only when there is one (position 0 or more); otherwise courseId
     * keeps its earlier value, such as the id from the intent or saved state.
     */
    private void setCourseId() {
        int position = getSelectedItemPosition();
        if (position >= 0) {
            setCourseId(position);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // courseId is refreshed from the selection before any option runs, so edit and details act
        // on the highlighted row when there is one.
        setCourseId();

        boolean result = true;
        switch (item.getItemId()) {
            case INSERT_ID:
                createCourse();
                break;
            case EDIT_ID:
                editActivity();
                break;
            case DETAILS_ID:
                detailsActivity();
                break;
            case GPS_INFO_ID:
                gpsInfoActivity();
                break;
            case PREFERENCES_ID:
                preferencesActivity();
                break;
            case ABOUT_ID:
                aboutActivity();
                break;
            case DATA_ID:
                dataActivity();
                break;
            // Unhandled ids go to the base class, and its return value is passed on.
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    /**
     * Does nothing when no course is chosen.
     */
    private void editActivity() {
        if (courseId != null) {
            Intent i = new Intent(this, CourseEdit.class);
            i.putExtra("CourseId", courseId.toString());
            startActivityForResult(i, ACTIVITY_EDIT);
        }
    }

    /**
     * A negative position also reaches the query, where moveToPosition(-1) returns false, so
     * courseId ends null either way.
     */
    private void setCourseId(int position) {
        if (position < 0) {
            courseId = null;
        }

        // The list position indexes this query, so it relies on fetchAllCourses returning rows in
        // the same order as the loader's query. A fresh cursor is opened and closed on each call.
        // A position the query no longer has (the course was removed) leaves courseId null.
        Cursor c = DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().fetchAllCourses();
        courseId = c.moveToPosition(position) ? UUID.fromString(c.getString(c.getColumnIndexOrThrow(BaseColumns._ID))) : null;
        c.close();
    }

    private void detailsActivity() {
        if (courseId != null) {
            Intent i = new Intent(this, CourseDetailsActivity.class);
            i.putExtra("CourseId", courseId.toString());
            startActivityForResult(i, ACTIVITY_DETAILS);
        }
    }

    /**
     * Only a chosen course is saved; onCreate reads this key back before it looks at the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (courseId != null) {
            outState.putString("CourseId", courseId.toString());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CONTEXT_DETAILS_ID, 0, R.string.menu_course_details);
        menu.add(0, CONTEXT_EDIT_ID, 0, R.string.menu_edit_course);
        menu.add(0, MOVE_TO_SERVER_ID, 0, R.string.menu_save_course_on_server);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete_course);
    }

    /**
     * Change-notification key: the loader's cursor registers for it, so a notify on it makes the
     * course list reload.
     */
    public static final Uri uri = Uri.parse("content://query_courses");

    /**
     * The static form lets code without this activity refresh the list through any
     * ContentResolver.
     */
    public static void notifyDatabaseChange(ContentResolver cr) {
        cr.notifyChange(CourseActivity.uri, null);
    }

    public void notifyDatabaseChange() {
        getContentResolver().notifyChange(CourseActivity.uri, null);
    }

    private void deleteCourse() {
        DataLayer.getInstance(getApplicationContext()).DeleteCourseWithSync(courseId);
        notifyDatabaseChange();
    }

    /**
     * showDialog builds managed dialogs once per id and then reuses them, so the confirmation
     * actions read courseId when confirmed, not when the dialog was made; unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE_COURSE:
                dialog = deleteCourseDialog.create();
                break;
            case DIALOG_MOVE_COURSE_TO_SERVER:
                dialog = moveCourseDialog.create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, and courseId is set from it before any branch, so
        // every action targets that row; delete asks only when the position still resolves to a
        // course.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        setCourseId(info.position);
        switch (item.getItemId()) {
            case DELETE_ID:
                if (courseId != null)
                    this.showDialog(DIALOG_DELETE_COURSE);
                break;
            case CONTEXT_EDIT_ID:
                editActivity();
                break;
            case CONTEXT_DETAILS_ID:
                detailsActivity();
                break;
            case MOVE_TO_SERVER_ID:
                this.showDialog(DIALOG_MOVE_COURSE_TO_SERVER);
        }
        // The base result is returned even for items handled here.
        return super.onContextItemSelected(item);
    }

    /**
     * The result comes back under ACTIVITY_CREATE, where RESULT_OK refreshes the list and starts
     * synchronization.
     */
    private void createCourse() {
        Intent i = new Intent(this, CourseCreate.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    private void aboutActivity() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivityForResult(i, ACTIVITY_ABOUT);
    }

    private void gpsInfoActivity() {
        Intent i = new Intent(this, GpsInfoActivity.class);
        startActivityForResult(i, ACTIVITY_GPS_INFO);
    }

    private void preferencesActivity() {
        Intent i = new Intent(this, Preferences.class);
        // Preferences receives DataLayer's activity list in its intent before it starts.
        Preferences.setInput(i, DataLayer.getInstance(getApplicationContext()).getActivities());
        startActivityForResult(i, ACTIVITY_PREFERENCES);
    }

    private void dataActivity() {
        DataActivity.start(this, ACTIVITY_DATA, Globals.getInstance(getApplicationContext()).getSignIn());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        setCourseId(position);
        if (courseId != null) {
            Intent i = new Intent(this, RaceActivity.class);
            i.putExtra("CourseId", courseId.toString());
            startActivityForResult(i, ACTIVITY_RACE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Re-enabled on every returning result, matching the disable in the new-course listener.
        Button newCourseButton = (Button) findViewById(R.id.new_course_button);
        newCourseButton.setEnabled(true);

        switch (requestCode) {
            case ACTIVITY_CREATE:
                if (resultCode == RESULT_OK) {
                    notifyDatabaseChange();
                    DataActivity.startSynchronization(this, ACTIVITY_DATA, Globals.getInstance(getApplicationContext()).getSignIn());
                }
                break;
            case ACTIVITY_DETAILS:
                notifyDatabaseChange();
                break;
            case ACTIVITY_EDIT:
                notifyDatabaseChange();
                break;
            // From the data screen, RESULT_OK refreshes the list, code 1 shows the license-expired
            // fatal error and RESULT_SERVER_UNAVAILABLE shows a warning; other codes do nothing.
            case ACTIVITY_DATA:
                if (resultCode == RESULT_OK) {
                    notifyDatabaseChange();
                } else if (resultCode == 1) {
                    AlertDialog.showFatalError(this, R.string.license_expired);
                } else if (resultCode == DataActivity.RESULT_SERVER_UNAVAILABLE) {
                    AlertDialog.showWarning(this, R.string.server_unavailable);
                }
                break;
        }
    }

    /**
     * Loads the course list on a background thread and is reloaded when the uri is notified.
     */
    public final static class CourseListCursorLoader extends CursorLoader {

        private final Loader.ForceLoadContentObserver mObserver;
        private Context context;

        public CourseListCursorLoader(Context context) {
            super(context);
            // ForceLoadContentObserver starts a fresh load when the cursor reports a change.
            mObserver = new Loader.ForceLoadContentObserver();
            this.context = context;
        }

        @Override
        public Cursor loadInBackground() {

            /* Run query */
            Cursor cursor = DataLayer.getInstance(context.getApplicationContext()).getDatabaseAdapter().fetchAllCourses();

            if (cursor != null) {
                // Ensure the cursor window is filled
                cursor.getCount();

                // setNotificationUri makes the cursor watch uri and pass changes to its registered
                // observers, so notifyDatabaseChange reaches mObserver and forces a reload.
                cursor.registerContentObserver(mObserver);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            // A null cursor is returned as it is, and the adapter then shows no rows.
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // initLoader uses only loader id 0, so the id is not checked.
        return new CourseListCursorLoader(CourseActivity.this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, so each reload releases the old one.
        courseAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from using one the loader is about to close.
        courseAdapter.changeCursor(null);
    }

    @Override
    protected int getSupportLayoutResourceId() {
        return R.layout.course_list;
    }
}
