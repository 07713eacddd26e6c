/*
 * Lists the races stored for one course and sends the user from a chosen race to editing, details,
 * staging, preferences, about, moving to a server or deletion. The course and race ids come from
 * saved state first and the launching intent second. fillData queries the data layer for the
 * course's races and rebinds the list. It runs on create, on resume, on return from a create, edit
 * or data activity, and after a confirmed dialog. Menu handlers turn the chosen list position back
 * into a race id by querying again, store it in the shared raceId field, then act on that field.
 */
package com.brivoNia.gpsTrainer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elnetec.android.app.ListActivity;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.TimeSpan;
import com.brivoNia.gpsTrainer.Utilities;
import com.brivoNia.gpsTrainer.dialog.AskPermissionDialog;

import java.util.UUID;

public class RaceActivity extends ListActivity
{

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the create, edit,
	 * data and staging codes.
	 */
	private static final int ACTIVITY_CREATE    = 0;
	private static final int ACTIVITY_EDIT      = 1;
	private static final int ACTIVITY_DATA      = 2;
	private static final int ACTIVITY_ABOUT     = 3;
	private static final int ACTIVITY_STAGING   = 4;
	private static final int ACTIVITY_GPS_INFO  = 5;
	private static final int ACTIVITY_DETAILS   = 6;
	private static final int ACTIVITY_PREFERENCES  = 8;
	
    /**
     * Options menu ids built from Menu.FIRST (1), so they run from 1 to 5; the context menu ids
     * below, 6 to 9, go to a separate handler.
     */
    private static final int EDIT_ID = Menu.FIRST;
    private static final int DETAILS_ID = Menu.FIRST + 1;
    private static final int PREFERENCES_ID = Menu.FIRST  + 2;
    private static final int ABOUT_ID = Menu.FIRST + 4;
    private static final int GPS_INFO_ID = Menu.FIRST + 3;
    
    private static final int CONTEXT_EDIT_ID = 8;
    private static final int CONTEXT_DETAILS_ID = 9;
    private static final int MOVE_TO_SERVER_ID = 7;
    private static final int DELETE_ID = 6;

    /**
     * Ids passed to showDialog and mapped to a dialog helper in onCreateDialog.
     */
    private static final int DIALOG_DELETE_RACE = 1;
    private static final int DIALOG_MOVE_RACE_TO_SERVER = 2;
    
    /**
     * Created once in onCreate; on confirmation they act on the current raceId and then refill the
     * list.
     */
    private DeleteRaceDialog deleteRaceDialog = null;
    private MoveRaceDialog moveRaceDialog = null;
    
    /**
     * Course whose races are listed; a null value is passed unchanged to fetchAllRaces.
     */
    private UUID courseId = null;
    /**
     * Race the last menu action targets, set by setRaceId and kept across recreation by
     * onSaveInstanceState.
     */
    private UUID raceId = null;
    
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Bind the volume keys to the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // The helpers must exist before any showDialog call reaches onCreateDialog.
        deleteRaceDialog = new DeleteRaceDialog( this, R.string.alert_dialog_delete_race_title );
        moveRaceDialog = new MoveRaceDialog( this, R.string.alert_dialog_move_race_title );
        setContentView( R.layout.race_list );

        // Saved state wins over the intent, so a recreated activity keeps the ids it had; a string
        // that is not a valid UUID makes UUID.fromString throw.
        String courseIdString = (savedInstanceState != null) ? savedInstanceState.getString( "CourseId" ) : null;
        if( courseIdString == null ) {
            Bundle extras = getIntent().getExtras();
            courseIdString = extras != null ? extras.getString( "CourseId" ) : null;
        }
        courseId = courseIdString != null ? UUID.fromString( courseIdString ) : null;

        String raceIdString = (savedInstanceState != null) ? savedInstanceState.getString( "RaceId" ) : null;
        if( raceIdString == null ) {
            Bundle extras = getIntent().getExtras();
            raceIdString = extras != null ? extras.getString( "RaceId" ) : null;
        }
        raceId = raceIdString != null ? UUID.fromString( raceIdString ) : null;
        
        // Long presses on list rows then open the context menu built in onCreateContextMenu.
        fillData();
        registerForContextMenu( getListView() );
    }
    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Refills the list each time the activity comes back to the foreground, so races changed
        // in other activities show up.
        fillData();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }

    
    
    /**
     * Rebinds the list to a fresh query of the course's races, mapping the ElapsedTimeTicks and
     * Comments columns onto the row's ElapsedTime and Comments views. The old cursor is read
     * before setListAdapter replaces the adapter and closed only afterwards, so the list never
     * shows a closed cursor. An exception inside the try block is logged as a crash instead of
     * propagating.
     */
    private void fillData()
    {        
        // Managing the cursor ties its lifetime to this activity. A null cursor is not managed and
        // is handed to the adapter as is. The previous adapter's cursor is released once replaced.
        Cursor oldCursor = getListAdapter() != null ? ((SimpleCursorAdapter) getListAdapter()).getCursor() : null;
        Cursor raceCursor = DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().fetchAllRaces(courseId);
        if( raceCursor != null ) {
        	startManagingCursor( raceCursor );
        }
        String[] from = new String[] { "ElapsedTimeTicks", "Comments" };
        try {
        
	        int[] to = new int[] { R.id.ElapsedTime, R.id.Comments };
	        
	        // Now create a cursor adapter and set it to display using our row
	        SimpleCursorAdapter raceAdapter =
	            new SimpleCursorAdapter( this, R.layout.race_row, raceCursor, from, to ) {
	
	            // Every bound text passes through convText, which changes only the elapsed-time
	            // column.
	            @Override
	            public void setViewText( TextView v, String text ) {
	            	super.setViewText( v, convText(v, text) );	
	            }
	            
	        	
	        };
            setListAdapter( raceAdapter );
            if( oldCursor != null ) {
            	stopManagingCursor( oldCursor );
            	oldCursor.close();
            }
        } catch( Exception e ) {
        	
        	Logging.getLogErrors(getApplicationContext()).LogCrash(e);
        }
    }
    
    // Shows the elapsed time ticks as a readable time span.
    private String convText(TextView v, String text) {
    	if( v.getId() == R.id.ElapsedTime ) {
    		// The column text must be a decimal long; a null or non-numeric value makes parseLong
    		// throw.
    		long ticks = Long.parseLong(text);
    		text = Utilities.TimeSpanString( TimeSpan.FromTicks( ticks ) );
    	}
    	return text;
    }
    
    /**
     * All four items use group 0 and order 0, so they appear in the order added; returning true
     * lets the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );
        
        menu.add( 0, EDIT_ID, 0, R.string.menu_edit_race );
        menu.add( 0, DETAILS_ID, 0, R.string.menu_race_details );

        menu.add( 0, PREFERENCES_ID, 0, R.string.menu_options );
        menu.add( 0, ABOUT_ID, 0, R.string.menu_about );
        
        return true;
    }
    
    /**
     * Resolves a list position to a race id by running the course query again and reading the _ID
     * column at that row, so it depends on the query returning rows in the same order as the list.
     * A negative position also ends with raceId null, since moveToPosition fails for it. The
     * cursor is closed here because it is not managed.
     */
    private void setRaceId(int position) {
        if( position < 0 ) {
        	raceId = null;
        }
        // A position the query no longer has (the race was removed) leaves raceId null.
        Cursor c = DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().fetchAllRaces( courseId );
        raceId = c.moveToPosition( position ) ? UUID.fromString( c.getString( c.getColumnIndexOrThrow( BaseColumns._ID ) ) ) : null;
        c.close();
    }
    
    /**
     * Uses the list's current selection; with nothing selected (position -1) raceId keeps the
     * value it already held.
     */
    private void setRaceId() {
    	int position = getSelectedItemPosition();
    	if(position >= 0) {
    		setRaceId(position);
    	}
    }



    /**
     * raceId is refreshed from the selection before the switch, so edit and details act on the
     * selected row or, with no selection, on the last race id held. Unmatched ids go to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
    	boolean result = true;
    	setRaceId();
    	
        switch( item.getItemId() )
        {
        case EDIT_ID:
            if( raceId != null ) {
            	editRaceActivity( raceId.toString() );
            }
            break;
        case PREFERENCES_ID:
            preferencesActivity();
            break;
        case ABOUT_ID:
            aboutActivity();
            break;
        case DETAILS_ID:
            raceDetailsActivity();
            break;
        case GPS_INFO_ID:
            gpsInfoActivity();
            break;
        default:
           result = super.onMenuItemSelected( featureId, item );
        }
        
        return result;
    }
    
    /**
     * The data layer's activities are handed to the Preferences intent through
     * Preferences.setInput before it starts.
     */
    private void preferencesActivity()
    {
        Intent i = new Intent( this, Preferences.class );
        Preferences.setInput( i, DataLayer.getInstance(getApplicationContext() ).getActivities() );
        startActivityForResult( i, ACTIVITY_PREFERENCES );
    }
    
    private void gpsInfoActivity()
    {
        Intent i = new Intent( this, GpsInfoActivity.class );
        startActivityForResult( i, ACTIVITY_GPS_INFO );
    }
    
    private void aboutActivity()
    {
        Intent i = new Intent( this, AboutActivity.class );
        startActivityForResult( i, ACTIVITY_ABOUT );
    }

    /**
     * Does nothing without a race id; otherwise passes the id as the RaceId extra that
     * RaceDetailsActivity reads.
     */
    private void raceDetailsActivity()
    {
    	if( raceId == null ) {
    		return;
    	}
        Intent i = new Intent( this, RaceDetailsActivity.class );
        i.putExtra( "RaceId", raceId.toString() );
        startActivityForResult( i, ACTIVITY_DETAILS );
    }    
    
    /**
     * The string parameter shadows the raceId field; RaceEdit reads it from the RaceId extra.
     */
    private void editRaceActivity( String raceId )
    {

    	if( raceId == null ) {
    		return;
    	}

        Intent i = new Intent( this, RaceEdit.class );
        i.putExtra( "RaceId", raceId );
        startActivityForResult( i, ACTIVITY_EDIT );
    }
    
    /**
     * Runs after DeleteRaceDialog is confirmed and deletes whichever raceId the last context menu
     * selection set.
     */
    public void deleteRace() {
        DataLayer.getInstance(getApplicationContext()).deleteRaceWithSync( raceId );
    }
    
    /**
     * Runs after MoveRaceDialog is confirmed and moves the current raceId to the server together
     * with this courseId.
     */
    public void moveRace() {
        DataLayer.getInstance(getApplicationContext()).MoveRaceToServer( raceId, courseId );
    }
    
    
    
    /**
     * Android calls this once per dialog id and reuses the result afterwards; ids other than the
     * two dialog ids yield null.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        
        Dialog dialog = null;
        switch( id )
        {
        case DIALOG_DELETE_RACE:
            dialog = deleteRaceDialog.create();
            break;
        case DIALOG_MOVE_RACE_TO_SERVER:
            dialog = moveRaceDialog.create();
            break;
        }
        return dialog;
    }
    
    /**
     * Null ids are not written, so onCreate falls back to the intent extras for them.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    	if( courseId != null ) {
            outState.putString( "CourseId", courseId.toString() );
        }
        if( raceId != null ) {
            outState.putString( "RaceId", raceId.toString() );
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
        menu.add( 0, CONTEXT_EDIT_ID, 0, R.string.menu_edit_race );
        menu.add( 0, CONTEXT_DETAILS_ID, 0, R.string.menu_race_details );
        menu.add( 0, MOVE_TO_SERVER_ID, 0, R.string.menu_save_race_on_server );
        menu.add( 0, DELETE_ID, 0, R.string.menu_delete_race );
    }

    
    /**
     * The long-pressed row's position picks the race, not the list selection. Deletion asks for
     * confirmation only when a race id was found. The superclass result is returned even for items
     * handled here.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        setRaceId( info.position );
        switch( item.getItemId() )
        {
        case CONTEXT_EDIT_ID:
            if( raceId != null ) {
            	editRaceActivity( raceId.toString() );
            }
            break;
        case CONTEXT_DETAILS_ID:
            raceDetailsActivity();
            break;
        case MOVE_TO_SERVER_ID:
            this.showDialog(DIALOG_MOVE_RACE_TO_SERVER);
            break;
        case DELETE_ID:
            if( raceId != null ) {
            	this.showDialog(DIALOG_DELETE_RACE);
            }
            break;
        }
        return super.onContextItemSelected( item );
    }

    /**
     * A tap opens staging for the tapped race, looked up by running the query again; a position
     * the new query lacks does nothing.
     */
    @Override
    protected void onListItemClick( ListView l, View v, int position, long id )
    {
        super.onListItemClick( l, v, position, id );

        // Fetch the races again and move to the selected list item.
        Cursor c = DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().fetchAllRaces( courseId );
        // Managed, so the activity releases this cursor with its own lifecycle.
        startManagingCursor( c );
        if( !c.moveToPosition( position ) ) {
        	return;
        }
        
        // Open the races staging activity.
        Intent i = new Intent( this, StagingMapActivity.class );
        i.putExtra( "RaceId", c.getString( c.getColumnIndexOrThrow( BaseColumns._ID ) ) );
        startActivityForResult( i, ACTIVITY_STAGING );
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );
        // Local variable that shadows the field and holds the RaceId extra returned by staging.
        String raceId;
        switch( requestCode )
        {
        case ACTIVITY_CREATE:
            fillData();
            break;
        case ACTIVITY_EDIT:
            fillData();
            break;
        case ACTIVITY_DATA:
            fillData();
            break;
        // A race id returned from staging opens its editor, and without one the result is
        // cancelled; either way this list finishes.
        case ACTIVITY_STAGING:  
        	raceId = null;
            if( intent != null ) {
            	raceId = intent.getStringExtra( "RaceId" );
            }
            if( raceId != null ) {
                editRaceActivity( raceId );
            }
            else {
    	        setResult(RESULT_CANCELED);
            }
            finish();
            break;
        }
    }
    
    /**
     * Confirmation dialog whose granted action deletes the current race, then refills the list so
     * the row disappears.
     */
    class DeleteRaceDialog extends AskPermissionDialog {

		public DeleteRaceDialog(Context context, int resource)
		{
			super(context, resource);
		}

		@Override
		public void permissionGranted()
		{
			deleteRace();
	        fillData();
		}
    }
    
    /**
     * Confirmation dialog whose granted action moves the current race to the server, then refills
     * the list.
     */
    class MoveRaceDialog extends AskPermissionDialog {

		public MoveRaceDialog(Context context, int resource)
		{
			super(context, resource);
		}

		@Override
		public void permissionGranted()
		{
			moveRace();
			fillData();
		}
    }
    
	
}
