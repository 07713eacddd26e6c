/*
 * Runs the login screen and then hands the user on to the preferences and course screens. onCreate
 * starts monitoring, checks Play services, starts RunStateService, raises the music volume to at
 * least a third of its maximum and fills the fields from Globals. It then asks the speech engine
 * to check its data. The login button disables itself and calls signIn, which stores the trimmed
 * credentials in the login and password fields and opens the database in a task; the database and
 * verify tasks are passed this activity, and signInWithOpenDatabase and restoreDatabaseFromServer
 * read those stored credentials. onActivityResult dispatches on the request codes: a finished
 * sign-in leads to Preferences, and Preferences leads to CourseActivity. Each failure path
 * re-enables the login button.
 */
package com.brivoNia.gpsTrainer.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elnetec.android.app.Activity;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.elnetec.apm.uem.mobile.android.UemAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.EventClass;
import com.brivoNia.gpsTrainer.ExportDatabaseFileTask;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.GpsTrainerApplication;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.OpenDatabaseFileTask;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Revision;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.TextToSpeech;
import com.brivoNia.gpsTrainer.User;
import com.brivoNia.gpsTrainer.Utilities;
import com.brivoNia.gpsTrainer.VerifyLoginTask;
import com.brivoNia.gpsTrainer.WebService;
import com.brivoNia.gpsTrainer.dialog.AlertDialog;
import com.brivoNia.gpsTrainer.service.RunStateService;

import java.io.IOException;

public class LoginActivity extends com.elnetec.android.app.Activity
{
	/**
	 * Read by signIn and onStop and filled by initializeSignin.
	 */
	EditText loginTextView;
	
	/**
	 * Reached through the public getter so that code outside this class can read the password
	 * field.
	 */
	private EditText passwordTextView;

    public EditText getPasswordTextView()
    {
		return passwordTextView;
	}

	private void setPasswordTextView(EditText ptw)
    {
		passwordTextView = ptw;
	}

	/**
	 * Request codes that onActivityResult dispatches on; only the restore code is public.
	 */
	private static final int ACTIVITY_REQUEST_MAIN_DIALOG = 0;
    private static final int ACTIVITY_REQUEST_CHECK_TTS   = 1;
    public static final int ACTIVITY_REQUEST_RESTORE_FROM_SERVER = 2;
	private static final int ACTIVITY_REQUEST_SIGNUP = 3;
    private static final int ACTIVITY_REQUEST_PREFERENCES = 4;
    private static final int ACTIVITY_REQUEST_CHECK_PLAY_SERVICES = 5;

    ExceptionEventHandler exceptionEventHandler;
    UemAction testAction;

    @Override
    protected void onPause()
    {
        super.onPause();

        Logging.getLogErrors(getApplicationContext()).LogDebug("onPause LoginActivity");
    }

    /**
     * Holds the last Play services dialog so that the check in onResume does not stack a second
     * one over a dialog still showing.
     */
    private android.app.Dialog playServicesDialog;

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * library's dialog, whose result returns with request code 5. Any other error shows
     * ErrorDialog, whose OK finishes this activity with RESULT_CANCELED.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // The dialog still shown from an earlier check is not stacked again.
            if (playServicesDialog != null && playServicesDialog.isShowing())
                return false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                playServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        ACTIVITY_REQUEST_CHECK_PLAY_SERVICES);
                playServicesDialog.show();
                return false;
            } else {
                Logging.getLogErrors(this).LogInfo("This device is not supported.");
                playServicesDialog = new ErrorDialog(this, R.string.device_not_supported).createDialog();
                playServicesDialog.show();
                return false;
            }
        }
        return true;
    }
    
    private Intent runStateSvc;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 	{
        super.onCreate(savedInstanceState);

        // Starts monitoring under the app name plus the major and minor revision, with the server
        // URL read from the "UemServerUrl" shared preference or its default.
        ElnetecUEM.startup( this, "gpsTrainer "+Revision.getMajorMinor(this), android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("UemServerUrl", "http://YOUR_UEM_APP_ID.m.axf8.net"), true, null );
        ElnetecUEM.enableCrashReporting(true);

        checkPlayServices();

        // Kept in a field so that onDestroy can stop the same service.
        runStateSvc = new Intent(this, RunStateService.class);
        startService(runStateSvc);    
        
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        // Uses integer division, so with a maximum of 15 the floor is 5: a volume of 3 is raised
        // to 5 with the volume UI shown, and a volume of 5 or more is left alone.
        if(am.getStreamVolume( AudioManager.STREAM_MUSIC ) < am.getStreamMaxVolume( AudioManager.STREAM_MUSIC )/3){
            am.setStreamVolume( AudioManager.STREAM_MUSIC, am.getStreamMaxVolume( AudioManager.STREAM_MUSIC )/3, AudioManager.FLAG_SHOW_UI);
        }
        
        Globals g = new Globals( getApplicationContext() );
        
        exceptionEventHandler = new ExceptionEventHandler(this);
       
        setContentView( R.layout.login );
 
        ((Button) findViewById( R.id.cancel_button)).setOnClickListener( cancelButtonListener );
        ((Button) findViewById( R.id.login_button)).setOnClickListener( loginButtonListener );
        ((Button) findViewById( R.id.signup_button)).setOnClickListener(signupButtonListener);

        loginTextView = ((EditText) findViewById( R.id.input_username ));
        setPasswordTextView(((EditText) findViewById( R.id.input_password )));
        
        // The text fields must be assigned before this call, because initializeSignin writes into
        // them.
        initializeSignin(g);

        // If we don't have text to speech data then we need to get it
        Intent intent = new Intent();
		// The engine's answer arrives in onActivityResult with ACTIVITY_REQUEST_CHECK_TTS.
		intent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(intent, ACTIVITY_REQUEST_CHECK_TTS);
    }
    
    /**
     * A null value from Globals leaves its field as it is. Focus moves to the password only when a
     * non-empty sign-in was filled in. This also runs again after Signup returns.
     */
    private void initializeSignin(Globals g){
    	String signIn = g.getSignIn();
    	String password = g.getPassword();
    	
    	if(signIn != null){
    		loginTextView.setText( signIn );
    		if(signIn.length() > 0)
    			getPasswordTextView().requestFocus();
    	}
    	
    	if(password != null)
    		getPasswordTextView().setText( password );
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	
        // Stops the service started in onCreate, then shuts down the shared speech and run-state
        // instances.
        stopService(runStateSvc);
        TextToSpeech.getInstance( getApplicationContext() ).shutdown();
        RunState.getInstance( getApplicationContext() ).finalize();
   }
    
    @Override
    public void onStop(){
    	super.onStop();
    	
        // An empty sign-in is not stored, so the saved value survives. The password is stored only
        // when it is non-empty and SavePassword is on, and apply persists both.
        String signIn   = loginTextView.getText().toString();
        String password = getPasswordTextView().getText().toString();

        if(signIn.length() > 0){
          // Set the user's signIn globally and save these globals for the next
          // session of our app
      	  Globals.getInstance( getApplicationContext() ).setSignIn( signIn );
        }

        if (password.length() > 0
                && Globals.getInstance( getApplicationContext() ).getSavePassword().booleanValue()){
          Globals.getInstance( getApplicationContext() ).setPassword( password );
        }

        // This is all globals that have changed.
        Globals.getInstance( getApplicationContext() ).apply();  
    }
    
    private void toast(int resId, int duration){
		Toast.makeText(this, resId, duration).show();
    }
    
    @Override
    protected void onActivityResult(int requestCode,
                int resultCode, Intent data){
        // The speech check is handled by its own if, not by the chain below; code 1 then matches
        // none of the later tests, so nothing else runs for it.
        if (requestCode == ACTIVITY_REQUEST_CHECK_TTS ) { 
        	if (resultCode == android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        	    // success, create the TTS instance
        		TextToSpeech.getInstance( getApplicationContext() );
        	} else {
        		toast(R.string.tts_installation_required,Toast.LENGTH_LONG);
        		// missing data, install it
    			Intent installIntent = new Intent();
    			installIntent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
    			startActivity(installIntent);
        	}
        }
        // Checks Play services again after the library's dialog closes and finishes the activity
        // if they are still unavailable.
        if(requestCode == ACTIVITY_REQUEST_CHECK_PLAY_SERVICES){
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
				Toast.makeText(this, "Play services are ready", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Play services are not installed. Goodbye", Toast.LENGTH_LONG).show();
				finish();
			}
        } else {
        	// Only when the database is still uninitialized does this report a fatal error and
        	// re-enable login; otherwise sign-in continues against the restored database.
        	if(requestCode == ACTIVITY_REQUEST_RESTORE_FROM_SERVER){
                if(!DataLayer.getInstance(getApplicationContext()).databaseInitialized()){
					// Database initialization failed - inform the user
    				AlertDialog.showFatalError(this, R.string.unable_to_restore_database);
    				Logging.getLogErrors(getApplicationContext()).LogCrash("Unable to restore database");
    				((Button) findViewById(R.id.login_button)).setEnabled(true);
                } else {
                	signInWithOpenDatabase();
                }
        	} else {
        		if(requestCode == ACTIVITY_REQUEST_SIGNUP){
        			// A cancelled signup changes nothing; otherwise the new sign-in is reloaded
        			// from Globals and the preference defaults are initialized.
        			if(resultCode != RESULT_CANCELED){
        				initializeSignin(Globals.getInstance( getApplicationContext() ));
        				initializePreferences();
        			}
        		} else {
        			if(requestCode == ACTIVITY_REQUEST_PREFERENCES){
        		    	// Any return from Preferences, whatever its result code, moves on to the
        		    	// course screen.
        		    	startCourseActivity();
        			} else {
        				// Returning from the course screen makes login possible again.
        				if(requestCode == ACTIVITY_REQUEST_MAIN_DIALOG){
        					((Button) findViewById(R.id.login_button)).setEnabled(true);
        				}
        			}
        		}
        	}
        }
    }
    private void startCourseActivity() {
		Intent i = new Intent(this, CourseActivity.class);
		startActivityForResult(i, ACTIVITY_REQUEST_MAIN_DIALOG);
	}

	@Override
    protected void onResume(){
    	super.onResume();
    	checkPlayServices();

    }

    /**
     * Used for devices without supported Play services: pressing OK ends the login activity with
     * RESULT_CANCELED.
     */
    class ErrorDialog extends AlertDialog {
		public ErrorDialog(Context context, int messageId) {
			super(context,R.string.fatal_error_title, messageId);
		}
		@Override
		public void onOk() {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
    private class ExceptionEventHandler extends EventClass<Exception> {
        public ExceptionEventHandler (Activity activity){
        	super.a = activity;
        }

        /**
         * Logs the localized message as a crash, then handleException logs the exception itself
         * and shows its message in a toast.
         */
        public void handleUIEvent(Exception e) {
        	String msg = e.getLocalizedMessage();
        	Logging.getLogErrors(getApplicationContext()).LogCrash(msg);
        	handleException(e);
        }
    }

    private void handleException(Exception ex){
    	Logging.getLogErrors( getApplicationContext() ).LogCrash( ex );
    	Toast.makeText( this, ex.getMessage(), Toast.LENGTH_LONG ).show();  
    }

 
    private void signUp(){
		Intent i = new Intent(this, com.brivoNia.gpsTrainer.activity.Signup.class);
		// The result returns with ACTIVITY_REQUEST_SIGNUP.
		startActivityForResult(i, ACTIVITY_REQUEST_SIGNUP);
    }

	View.OnClickListener cancelButtonListener = new View.OnClickListener(){
	   public void onClick(View v){
   		    // If backup on exit is enabled and external storage is mounted, the export task runs
   		    // and this listener does not finish the activity. Otherwise the activity finishes at
   		    // once with RESULT_OK.
   		    if(Globals.getInstance(getApplicationContext()).getBackupOnExit() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
   		    		new ExportDatabaseFileTask( LoginActivity.this ).execute();
   			} else {
				setResult( RESULT_OK );
				finish();
   		    }
	   }
	};
	
	View.OnClickListener loginButtonListener = new View.OnClickListener(){
		   public void onClick(View v){
		    	((Button) findViewById( R.id.login_button)).setEnabled( false );	
				signIn();
		   }
		};
		
	View.OnClickListener signupButtonListener = new View.OnClickListener(){
	     public void onClick(View v){
	    	 // Signup needs a connection, so when offline a fatal error is shown instead.
	    	 if(!Utilities.isOnline(LoginActivity.this) ) {
	    	    	Logging.getLogErrors(getApplicationContext()).LogWarning(getApplicationContext().getString(R.string.no_internet_connection));
		    		AlertDialog.showFatalError(LoginActivity.this, R.string.no_internet_connection );
	    		} else {
					signUp();
				}
	     }
	};

	/**
	 * Trimmed credentials set by signIn and read later by restoreDatabaseFromServer and
	 * signInWithOpenDatabase, so signIn must run first.
	 */
	String login = "";
	String password = "";
	private void signIn(){
		login    = (loginTextView.getText().toString()).trim();
        password = (getPasswordTextView().getText().toString()).trim();
        
		// A login of only spaces trims to length 0 and is rejected here without touching the
		// database.
		if(login.length() == 0){
			toast(R.string.please_enter_your_login_name, Toast.LENGTH_LONG);
			((Button) findViewById(R.id.login_button)).setEnabled(true);
		} else {
        	// The sign-in is saved before the database task starts.
        	Globals.getInstance(getApplicationContext()).setSignIn(login).apply();
			
			new OpenDatabaseFileTask( (GpsTrainerApplication)getApplication(),this ).execute();
		}
	}

	public void restoreDatabaseFromServer(){
		// Make sure that we have an Internet connection
    	if(!Utilities.isOnline(LoginActivity.this) ) {
    		AlertDialog.showFatalError(this, R.string.no_internet_connection);
    		Logging.getLogErrors(getApplicationContext()).LogWarning("No Internet connection available therefore unable to create database");
    		((Button) findViewById(R.id.login_button)).setEnabled(true);
		} else {
			new VerifyLoginTask( LoginActivity.this, login, password ).execute();
		}
	}

	private void dumpGlobals(){
    	// Get defaults
    	Globals.getDefaultSplit();
    	Globals.getInstance( getApplicationContext() ).getCalConstant();
    	Globals.getInstance( getApplicationContext() ).getDebug().booleanValue();
    	Globals.getInstance( getApplicationContext() ).getDevelopmentMode().booleanValue();
    	Globals.getInstance( getApplicationContext() ).getHighResolution();
    	Globals.getInstance( getApplicationContext() ).getMute().booleanValue();
    	Globals.getInstance( getApplicationContext() ).getSavePassword().booleanValue();
    	Globals.getInstance( getApplicationContext() ).getTuning().booleanValue();
    	Globals.getInstance( getApplicationContext() ).getVerbose().booleanValue();
    	Globals.getInstance( getApplicationContext() ).isSimulating().booleanValue();
    	Globals.getInstance( getApplicationContext() ).getDefaultSport();
    	Globals.getInstance( getApplicationContext() ).EnglishUnits(
    			Globals.getInstance( getApplicationContext() ).getDefaultSport());
	}
	
	public void signInWithOpenDatabase(){
		// A null user means the credentials were rejected.
		User currentUser = DataLayer.getInstance(getApplicationContext()).SignIn(login, password);
        if(currentUser == null){
        	AlertDialog.show(this, R.string.login_failed_title, R.string.signin_failed);
        	getPasswordTextView().setText("");
        	// If the login is unknown to the database, drop the database
    		User u = DataLayer.getInstance( getApplicationContext() ).selectUser(login);
    		// When the database does not know this login at all, the database is deleted.
    		if(u == null)
    			DataLayer.getInstance( getApplicationContext() ).deleteDatabase();
        	((Button) findViewById(R.id.login_button)).setEnabled(true);
        } else {
			// Signed in; register for push messages if not yet done
			String regId = Globals.getInstance(getApplicationContext()).getRegistrationId();
			// An empty registration ID, including one cleared after a failed send, triggers
			// registration on each successful sign-in.
			if (regId.length() == 0) {
				registerInBackground();
			}
			// On success, this opens Preferences, which leads on to the course screen.
			initializePreferences();
        }
	}

	/**
	 * Runs on the background thread of registerInBackground. The ID is stored only when the server
	 * accepts it; a failure or no connection resets it to empty, so a later sign-in tries again.
	 */
	private void sendRegistrationIdToBackend(String registration) {
		if (Utilities.isOnline(this)) {
			try {
				WebService ws = new WebService( getApplicationContext() );
				boolean success = ws.setC2DMRegistrationId( Globals.getInstance(getApplicationContext()).getSignIn(), 
						                                    registration );
				if (success) {
         	        // Persist the regID - no need to register again.
					Globals.getInstance(getApplicationContext()).setRegistrationId( registration );
				}
			} catch (Exception ex) {
		    	Logging.getLogErrors( getApplicationContext() ).LogWarning( ex );
				Globals.getInstance(getApplicationContext()).setRegistrationId("");
			}
		} else {
			Globals.getInstance(getApplicationContext()).setRegistrationId("");
		}
	}
	
	private void registerInBackground() {
		// doInBackground registers with the messaging service and sends the ID to the server,
		// returning a status message or "Error :" plus the IOException text. onPostExecute shows
		// that message only in debug mode.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;
					// Send the registration ID to the backend
					sendRegistrationIdToBackend(regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if(Globals.getInstance(getApplicationContext()).getDebug())
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		}.execute(null, null, null);
	}    
	
	   /**
	    * Passes the list of activities and INITIALIZE=true; Preferences then applies the default
	    * settings and finishes at once, and its result returns with code 4.
	    */
	   private void initializePreferences(){
			final Intent i = new Intent(this, Preferences.class);
		   Preferences.setInput(i, DataLayer.getInstance(getApplicationContext()).getActivities());
		   i.putExtra("INITIALIZE", true);
		   startActivityForResult(i, ACTIVITY_REQUEST_PREFERENCES);
	   }
    

}
