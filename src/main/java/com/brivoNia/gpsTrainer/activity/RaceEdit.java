/*
 * Lets the user edit one race's comments while showing its date and elapsed time as read-only
 * text. onCreate resolves the race id from saved state or the intent, loads the race once and
 * wires the two buttons. Confirm writes the comments to the database, records a ModifyRace action
 * through the data layer and finishes with RESULT_OK. Cancel finishes with RESULT_OK too, without
 * saving.
 */
package com.brivoNia.gpsTrainer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.ActionType;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Race;

import java.util.UUID;

public class RaceEdit extends Activity
{

    /**
     * Only the comment box is editable; the date and elapsed-time views are display only.
     */
    private EditText        mRaceComments;
    private TextView  		mElapsedTime;
    private TextView  		mDate;
    private UUID 		    mRaceId;


    /**
     * Reads the race straight from the database adapter and copies its comments, short start date
     * and elapsed time into the views; with no id the views keep their layout text.
     */
    private void populateFields()
    {
        if( mRaceId != null )
        {
        	Race r = DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().SelectRace( mRaceId );
            mRaceComments.setText( r.getComments() );

            mDate.setText( r.getStartTime().toShortDateString() );
            mElapsedTime.setText( r.getElapsedTimeString() );
        }
    }
    
    /**
     * Nothing is written without a race id. The database update comes first, and the ModifyRace
     * action for the same id is recorded after it.
     */
    private void saveState()
    {
        String comments = mRaceComments.getText().toString();
        if( mRaceId != null )
        {
        	DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().updateRace( mRaceId, comments );
        	DataLayer.getInstance(getApplicationContext()).RecordAction(ActionType.ModifyRace, mRaceId);
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        
        if( mRaceId != null )
        {
            outState.putString( "RaceId", mRaceId.toString() );
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Fields are loaded from storage in onCreate only, so restored or typed text in the
        // comment box is kept.
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Views must be looked up before populateFields writes to them. The id lookup order lets a
     * recreated activity keep its race even when the intent differs.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        setContentView( R.layout.race_edit );
        mRaceComments = (EditText)findViewById( R.id.race_comments );
        mDate = (TextView)findViewById( R.id.race_details_date );
        mElapsedTime = (TextView)findViewById( R.id.race_details_elapsed_time );
        
        // Saved state is tried first, then the RaceId extra; a string that is not a valid UUID
        // makes UUID.fromString throw.
        String raceId = (savedInstanceState != null) ? savedInstanceState.getString( "RaceId" ) : null;
        if( raceId == null ) {
            Bundle extras = getIntent().getExtras();            
            raceId = extras != null ? extras.getString( "RaceId" ) : null;
        }
        mRaceId = raceId != null ? UUID.fromString( raceId ) : null;

        populateFields();

        Button confirmButton = (Button)findViewById( R.id.race_edit_confirm);
        // Confirm saves before finishing, so the race list, which refills when the edit activity
        // returns, shows the new comments.
        confirmButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
                saveState();
                setResult( RESULT_OK );
                finish();
            }

        } );

        Button cancelButton = (Button)findViewById( R.id.race_edit_cancel );
        // Cancel finishes without calling saveState, so typed comments are discarded.
        cancelButton.setOnClickListener( new View.OnClickListener() {

            public void onClick( View view )
            {
                setResult( RESULT_OK );
                finish();
            }

        } );
    }
}
