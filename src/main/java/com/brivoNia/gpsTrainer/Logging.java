/*
 * Provides one application-wide logger that writes messages to the Android log at crash, warning,
 * info and debug levels, and keeps an appending file stream for each day. getLogErrors returns the
 * instance held by the application object. Each level method checks Log.isLoggable for the program
 * tag before printing a timestamped header, the message and a footer. The string forms of LogCrash
 * and LogWarning also send the message to an external error reporter, whatever the log level.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.util.Log;

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class Logging
{
	private Context context;
	private FileWriter logStream = null;
	/**
	 * While this is true, output depends only on Log.isLoggable.
	 */
	private final static boolean SHOW_LOGS = true;

	public
	Logging( Context context )
	{
		this.context = context;
	}

	public static
	Logging getLogErrors( Context context )
	{
		// The application context must be a GpsTrainerApplication, or the cast throws
		// ClassCastException.
		return( ((GpsTrainerApplication)context.getApplicationContext()).getLogging() );
	}

	public
	void CloseLogStream( )
	{
		// Clears the cached stream so the next LogStream call reopens the current day's file.
		// Errors while closing are ignored.
		if( logStream != null )
		{
			try
			{
				logStream.close();
			}
			catch( IOException e )
			{
				/*let it go*/
			}
		}
		logStream = null;
	}

	public
	String LogStreamPath( )
	{
		// Gives one file per day in internal storage, named path<ddMMyyyy>Out.gps, with the date
		// formatted in the default locale.
		return( new File( context.getFilesDir(), "path" +
				DateTime.Now().toString( "ddMMyyyy", Locale.getDefault()) + "Out.gps" )
				.getAbsolutePath() );
	}

	/*
	 * Lazily opens the log file for appending; returns null if it
	 * cannot be opened.
	 */
	public
	FileWriter LogStream( )
	{
		// The path is computed only when no stream is cached, so an open stream keeps pointing at
		// its original day until CloseLogStream.
		if( logStream == null )
		{
			try
			{
				logStream = new FileWriter( LogStreamPath(), true );
			}
			catch( IOException e )
			{
				logStream = null;
			}
		}

		return( logStream );
	}

	public
	void LogCrash( Exception e )
	{
		if( e == null )
			return;

		// Exceptions go only to the Android log, with the stack trace attached by Log.e.
		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.ERROR ) )
		{
			Log.e( Globals.getProgramName(), header( "Crash" ) );
			Log.e( Globals.getProgramName(), e.getMessage(), e );
			Log.e( Globals.getProgramName(), footer( "Crash" ) );
		}
	}

	private
	String header( String heading )
	{
		// The header carries the level name, the current time and the app revision, so each entry
		// can be matched to a build.
		return(
				"<<< " + heading + " " +
						DateTime.Now().toSoapDateTimeString() +
						" Rev. " +
						Revision.getMajorMinor(context) +
						">>>" );
	}

	private
	String footer( String heading )
	{
		return( "<<< " + heading + " >>>" );
	}

	public
	void LogCrash( String s )
	{

        // Reported before the isLoggable check and independently of it, with a line number taken
        // from the current stack trace.
        ElnetecUEM.reportError(
        		s,
        		Thread.currentThread().getStackTrace()[2].getLineNumber() );

		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.ERROR ) )
		{
			Log.e( Globals.getProgramName(), header( "Crash" ) );
			Log.e( Globals.getProgramName(), s );
			Log.e( Globals.getProgramName(), footer( "Crash" ) );
		}
	}

	public
	void LogWarning( String s )
	{
        ElnetecUEM.reportError(
        		s,
        		Thread.currentThread().getStackTrace()[2].getLineNumber() );

		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.WARN ) )
		{
			Log.w( Globals.getProgramName(), header( "Warning" ) );
			Log.w( Globals.getProgramName(), s );
			Log.w( Globals.getProgramName(), footer( "Warning" ) );
		}
	}

	public
	void LogWarning( Exception e )
	{
		if( e == null )
			return;

		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.WARN ) )
		{
			Log.w( Globals.getProgramName(), header( "Warning" ) );
			Log.w( Globals.getProgramName(), e.getMessage(), e );
			Log.w( Globals.getProgramName(), footer( "Warning" ) );
		}
	}

	public
	void LogInfo( String s )
	{
		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.INFO ) )
		{
			Log.i( Globals.getProgramName(), header( "Info" ) );
			Log.i( Globals.getProgramName(), s );
			Log.i( Globals.getProgramName(), footer( "Info" ) );
		}
	}

	public
	void LogDebug( Exception e )
	{
		if( e == null )
			return;

		// Android's default loggable level for a tag is INFO, so debug output appears only if that
		// tag's level has been lowered.
		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.DEBUG ) )
		{
			Log.d( Globals.getProgramName(), header( "Debug" ) );
			Log.d( Globals.getProgramName(), e.getMessage(), e );
			Log.d( Globals.getProgramName(), footer( "Debug" ) );
		}
	}

	public
	void LogDebug( String s )
	{
		if( SHOW_LOGS && Log.isLoggable( Globals.getProgramName(), Log.DEBUG ) )
		{
			Log.d( Globals.getProgramName(), header( "Debug" ) );
			Log.d( Globals.getProgramName(), s );
			Log.d( Globals.getProgramName(), footer( "Debug" ) );
		}
	}
}
