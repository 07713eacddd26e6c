/*
 * Shows live GPS status: a Ball view blinks on each heartbeat, and two text views show the latest
 * latitude and longitude. Two EventClass observers are attached to RunState's GpsHeartbeatEvent
 * and PositionChangedEvent in onResume and removed in onPause. As a result, updates reach the
 * views only while the activity is resumed, and each observer's handleUIEvent does the drawing.
 */
package com.brivoNia.gpsTrainer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.EventClass;
import com.brivoNia.gpsTrainer.Latitude;
import com.brivoNia.gpsTrainer.Longitude;
import com.brivoNia.gpsTrainer.Position;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.view.Ball;

public class GpsInfoActivity extends Activity {
 
  /**
   * Blinks the ball on each heartbeat event; the Boolean value itself is not used.
   */
  class MyGpsHeartbeatEvent extends EventClass<Boolean> {

    public MyGpsHeartbeatEvent(Activity activity) {
      this.a = activity;
    }


    @Override
    public void handleUIEvent(final Boolean gpsHeartbeat) {
      ball.blink();

    }
  }
  class MyPositionChangedEvent extends EventClass<Position> {

    public MyPositionChangedEvent(Activity activity) {
      this.a = activity;
    }

 
    /**
     * Formats the position through Latitude and Longitude, and looks both views up by id on every
     * event.
     */
    @Override
    public void handleUIEvent(final Position position) {
      TextView latitudeView = (TextView) findViewById(R.id.GpsStatusLatitude);
      TextView longitudeView = (TextView) findViewById(R.id.GpsStatusLongitude);
      Latitude lat = new Latitude(position.getLatitude());
      Longitude lon = new Longitude(position.getLongitude());
      latitudeView.setText(lat.toString());
      longitudeView.setText(lon.toString());

    }
  }

  /**
   * Both observers are built with the activity during field initialisation, before onCreate
   * assigns ball.
   */
  private MyGpsHeartbeatEvent mGPSEvent = new MyGpsHeartbeatEvent(this);

  private MyPositionChangedEvent mposEvent = new MyPositionChangedEvent(this);

  private Ball ball;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    setContentView(R.layout.gps_status);


    ball = (Ball) findViewById(R.id.gpsInfoBall);



  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }


  @Override
  protected void onResume() {
    super.onResume();
    // Removing before adding keeps a repeated resume from registering an observer a second time.
    RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.removeObserver(mGPSEvent);
    RunState.getInstance(getApplicationContext()).PositionChangedEvent.removeObserver(mposEvent);
    RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.addObserver(mGPSEvent);
    RunState.getInstance(getApplicationContext()).PositionChangedEvent.addObserver(mposEvent);

  }

  @Override
  public void onPause() {
    super.onPause();
    // Detaching here means position and heartbeat updates stop once the activity is paused.
    RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.removeObserver(mGPSEvent);
    RunState.getInstance(getApplicationContext()).PositionChangedEvent.removeObserver(mposEvent);

  }

}
