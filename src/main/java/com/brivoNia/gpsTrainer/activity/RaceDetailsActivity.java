/*
 * Shows one race's course name, comments and elapsed time. The race id comes from saved state
 * first and the launching intent second. populateFields loads the race and then its course through
 * the data layer to fill three text views, and the id is saved again so a recreated activity shows
 * the same race.
 */
package com.brivoNia.gpsTrainer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Race;

import java.util.UUID;

public class RaceDetailsActivity extends Activity
{

	TextView  tvName;
	TextView tvComments;
	TextView tvElapsedTime;
	TextView tvAltGain;
	TextView tvDistance;
	TextView tvCourseType;
	
	
    private UUID mRaceId = null;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
		setContentView(R.layout.race_details);
        
		// Saved state is tried first; when extras exist, their RaceId must hold a valid UUID
		// string or UUID.fromString throws.
		mRaceId = (savedInstanceState != null && savedInstanceState.getString( "RaceId") != null) ? UUID.fromString( savedInstanceState.getString( "RaceId") ) : null;
        if( mRaceId == null ) {
            Bundle extras = getIntent().getExtras();            
            mRaceId = extras != null ? UUID.fromString( extras.getString( "RaceId" ) ) : null;
        }
        
		// The views are found before populateFields, which writes to them.
		tvName = 		(TextView) this.findViewById( R.id.race_details_name );
		tvComments = 	(TextView) this.findViewById( R.id.race_details_comments );
		tvElapsedTime = (TextView) this.findViewById( R.id.race_details_elapsed_time );

		populateFields();
	}
	

	/**
	 * The name shown is the course's, fetched by the race's course id; nothing is filled when no
	 * race id is known.
	 */
	private void populateFields() {
        if( mRaceId != null )
        {
        	Race r = DataLayer.getInstance(getApplicationContext()).SelectRace( mRaceId );
        	Course c = DataLayer.getInstance(getApplicationContext()).SelectCourse( r.getCourseId() );
        	
        	tvName.setText(c.getName());
        	tvComments.setText(r.getComments());
        	tvElapsedTime.setText( r.getElapsedTimeString() );
        }
	}
	
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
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

    
}
