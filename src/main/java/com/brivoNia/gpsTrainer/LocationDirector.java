/*
 * Connects Android location services to a GpsDispatcher. start picks a provider and registers this
 * object for location fixes and, when logging outside simulation, for NMEA sentences. It then
 * launches a worker thread that runs run. Every callback, and the public gpsStart and gpsFinish,
 * packs its data into a Message posted to updateHandler, so the dispatcher and the NMEA log file
 * are only touched on the handler's thread. The worker posts heartbeats until stop sets
 * stopRequested, interrupts it and unregisters both listeners.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brivoNia.gpsTrainer.interfaces.GpsEventInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationDirector implements Runnable, LocationListener,
        GpsStatus.NmeaListener
{
    // Used to signal the thread to finish...
    private boolean stopRequested = false;
    /**
     * Set to true when run begins and to false when its loop ends. isRunning reads it from other
     * threads.
     */
    private Boolean running = false;
    private String bestProvider;
    private LocationManager locationManager;
    private GpsDispatcher gpsDispatcher;
    private Context context;
    /**
     * Null when logging is off or the file could not be opened, and then NMEA messages are
     * dropped.
     */
    private FileOutputStream dataLogStream;

    // Used for messaging
    private static final int GPS_HEARTBEAT = 0;
    /**
     * These are the Message.what codes switched on in updateHandler. GPS_HEARTBEAT has no case
     * there.
     */
    private static final int UPDATE_LOCATION = 2;
    private static final int UPDATE_NMEA = 3;
    private static final int LOCATION_PROVIDER_DISABLED = 4;
    private static final int LOCATION_PROVIDER_ENABLED = 5;
    private static final int GPS_START = 6;
    private static final int GPS_FINISH = 7;

    private Thread mThread;

    public
    LocationDirector( final Context context, final GpsEventInterface gpsEvent )
    {
        this.gpsDispatcher = new GpsDispatcher( context, gpsEvent );
        this.locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }

    public
    void reset( )
    {
        gpsDispatcher.reset();
    }

    public
    TimeSpan getRestTime( )
    {
        return( gpsDispatcher.getRestTime() );
    }

    public
    Boolean isResting( )
    {
        return( gpsDispatcher.isResting() );
    }

    public
    Boolean isRunning( )
    {
        return( running );
    }

    @Override
    public
    void onStatusChanged( String provider, int status, Bundle extras )
    {
        // Names are indexed by the status value, matching LocationProvider's OUT_OF_SERVICE (0),
        // TEMPORARILY_UNAVAILABLE (1) and AVAILABLE (2).
        String[] statiiNames = {"Out of Service", "Temporarily Unavailable", "Available"};

        Logging.getLogErrors(context).LogDebug("\n\nProvider Status Changed: " + provider + ", Status=" +
                statiiNames[status] + ", Extras=" + extras);
    }

    /**
     * Interrupting wakes the worker from its sleep, so the loop sees stopRequested without waiting
     * out the interval. Unregistering stops new callbacks from being posted.
     */
    public
    void stop()
    {
        stopRequested = true;
        if (mThread != null)
        {
            mThread.interrupt();
        }
        locationManager.removeUpdates( this );
        locationManager.removeNmeaListener( this );
    }

    public void start()
    {
        // Asks for a fine, high-power, no-cost provider that reports speed and altitude. With
        // enabledOnly false, getBestProvider may return a provider that is currently disabled.
        Criteria criteria = new Criteria();
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(false);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        bestProvider = locationManager.getBestProvider(criteria, false);

        // In simulation no real updates are requested. A minimum time and distance of 0 ask for
        // every fix the provider produces.
        if( !Globals.getInstance(context).isSimulating() )
            locationManager.requestLocationUpdates(bestProvider, 0, 0, this);

        if( Globals.getInstance(context).getLogging() &&
                !Globals.getInstance(context).isSimulating() )
        {
            // The log file is opened before the listener is added, so a stream exists when the
            // first sentence arrives.
            startRecording();
            locationManager.addNmeaListener( this );
        }

        // Each start creates a new worker kept in mThread so that stop can interrupt it.
        mThread = new Thread(this, "LocationDirector");
        mThread.start();
    }

    /**
     * Uses the same external-then-internal cache fallback as the checkpoint writer, under a
     * logging subfolder.
     */
    private File getLoggingCacheDir( Context context )
    {
        File cacheDir;

        cacheDir = context.getExternalCacheDir();
        if( cacheDir == null )
            cacheDir = context.getCacheDir();

        File dir = new File( cacheDir, "logging" );
        if( dir != null )
            dir.mkdirs();

        return( dir );
    }

    /**
     * Opens a new timestamped text file for appending. Without a context, or on any failure,
     * dataLogStream stays null and NMEA sentences are not written.
     */
    private void startRecording()
    {
        try
        {
            if (context == null)
            {
                dataLogStream = null;
            }
            else
            {
                String fileName = "logfile" + DateTime.Now().toSoapDateTimeString().replace( ':', '.' ) + ".txt";
                File logFile = new File( getLoggingCacheDir( context ), fileName );
                logFile.createNewFile();

                dataLogStream = new FileOutputStream( logFile, true );
            }
        }
        catch (FileNotFoundException e)
        {
            Logging.getLogErrors(context).LogCrash(e);
            dataLogStream = null;
        }
        catch (IOException e)
        {
            Logging.getLogErrors(context).LogCrash(e);
            dataLogStream = null;
        }
    }

    private void stopRecording()
    {
        dataLogStream = null;
    }


    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread. Every
     * message, including those from the worker thread and location callbacks, is handled there, so
     * construction needs a thread that has a Looper.
     */
    Handler updateHandler = new Handler()
    {
        public
        void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case GPS_START:
                {
                    gpsDispatcher.gpsStart();
                    break;
                }

                case GPS_FINISH:
                {
                    gpsDispatcher.gpsFinish();
                    break;
                }

                case LOCATION_PROVIDER_DISABLED:
                {
                    String provider = msg.getData().getString("provider");
                    gpsDispatcher.onProviderDisabled(provider);
                    break;
                }
                case LOCATION_PROVIDER_ENABLED:
                {
                    String provider = msg.getData().getString("provider");
                    gpsDispatcher.onProviderEnabled(provider);
                    break;
                }
                case UPDATE_LOCATION:
                {
                    // The Location travels as a Parcelable in the Bundle and is read back under
                    // the same "location" key.
                    android.location.Location location = (android.location.Location)
                            msg.getData().getParcelable("location");
                    gpsDispatcher.onLocationChanged(location);
                    break;
                }
                case UPDATE_NMEA:
                {
                    String nmea = msg.getData().getString("nmea");
                    if( dataLogStream != null )
                    {
                        try
                        {
                            // Each sentence is written as bytes in the platform default charset
                            // and flushed at once, so the file stays current.
                            dataLogStream.write(nmea.getBytes());
                            dataLogStream.flush();
                        }
                        catch (IOException e)
                        {
                            Logging.getLogErrors(context).LogCrash(e);
                        }
                    }
                    break;
                }
            }
            // A heartbeat, or any code without a case, reaches only this call.
            super.handleMessage(msg);
        }
    };

    public void gpsStart()
    {
        // Posting instead of calling the dispatcher directly keeps gpsStart on the handler's
        // thread, like the location events.
        Message msg = Message.obtain();
        msg.what = GPS_START;
        updateHandler.sendMessage(msg);
    }

    public void gpsFinish()
    {
        Message msg = Message.obtain();
        msg.what = GPS_FINISH;
        updateHandler.sendMessage(msg);
    }

    public void onProviderDisabled(String provider)
    {
        Message msg = Message.obtain();
        msg.what = LOCATION_PROVIDER_DISABLED;
        Bundle bundle = new Bundle();
        bundle.putString("provider", provider);
        msg.setData(bundle);
        updateHandler.sendMessage(msg);
    }

    public void onProviderEnabled(String provider)
    {
        Message msg = Message.obtain();
        msg.what = LOCATION_PROVIDER_ENABLED;
        Bundle bundle = new Bundle();
        bundle.putString("provider", provider);
        msg.setData(bundle);
        updateHandler.sendMessage(msg);
    }

    public void run()
    {
        running = true;
        while( !stopRequested )
        {
            Message message = Message.obtain();
            message.what = GPS_HEARTBEAT;
            updateHandler.sendMessage(message);
            try
            {
                // Heartbeats arrive every 10 ms in simulation and every 100 ms otherwise, ten
                // times as often when simulating.
                if( Globals.getInstance(context).isSimulating() )
                    Thread.sleep(10);
                else
                    Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            }

            // After stop, the interrupt flag is set again and one info line is logged before the
            // loop condition ends the thread.
            if (this.stopRequested)
            {
                // Mark the thread as interrupted
                Thread.currentThread().interrupt();
                Logging.getLogErrors(context).LogInfo( "Stop requested" );
            }
        }

        running = false;
    }

    public void onLocationChanged(android.location.Location location)
    {
        // Send a message letting the dispatcher know a new location is ready...
        Message msg = Message.obtain();
        msg.what = UPDATE_LOCATION;
        Bundle bundle = new Bundle();
        bundle.putParcelable("location", location);
        msg.setData(bundle);
        updateHandler.sendMessage(msg);
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea)
    {
        Message msg = Message.obtain();
        msg.what = UPDATE_NMEA;
        Bundle bundle = new Bundle();
        bundle.putString("nmea", nmea);
        msg.setData(bundle);
        updateHandler.sendMessage(msg);
    }
}
