/*
 * Runs an Android message loop on its own thread. A Handler created there passes HTTP response
 * bundles to Core.parseResults, and a PhoneStateListener turns signal strength changes into dBm
 * and passes them to Core.updateNetworkSignalStrength. mhMsg and mLooper are set only inside run,
 * so getEventHandler returns null until the started thread reaches that point. shutdown
 * unregisters the listener and quits the looper, which lets run return.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

class EventLoopThread extends Thread
    {

        private static final String TAG = "GmLT";

        private Context mcCtx;
        /**
         * Set in run on this thread; null before the thread has started and created it.
         */
        private Handler mhMsg;
        /**
         * Captured just before Looper.loop so that shutdown can quit the loop from another thread.
         */
        private Looper mLooper;

        private PhoneStateListener mPhoneStateListener = null;

        public EventLoopThread(Context context)
        {
            mcCtx = context;
        }

        @Override
        public void run()
        {

            // Looper.prepare must come before the no-argument Handler constructor, which binds to
            // the current thread's looper; as a result, handleMessage runs on this thread.
            Looper.prepare();
            mhMsg = new Handler()
                {

                    @Override
                    public void handleMessage(Message msg)
                        {

                            if (Global.DEBUG)
                                {
                                    Utility.zlogD(TAG, "A04handleMessage msg:" + msg.getData().toString());
                                }
                            // Only bundles carrying RESPONSE are handled. A missing
                            // RESPONSE_SUCCESS reads as false and a missing RESPONSE_ID reads as
                            // 0, which are the Bundle getter defaults.
                            if (msg.getData().containsKey("RESPONSE"))
                                {
                                    boolean bHttpPutOk = msg.getData().getBoolean("RESPONSE_SUCCESS");
                                    String bundleResult = msg.getData().getString("RESPONSE");
                                    long responseId = msg.getData().getLong("RESPONSE_ID");

                                    Core.parseResults(bundleResult, responseId, bHttpPutOk);
                                }
                        }
                };


            // Add the phone signal strength observer
            mPhoneStateListener = new PhoneStateListener()
                {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength)
                      {
                        try {
                          TelephonyManager telephonyManager = (TelephonyManager)mcCtx.getSystemService(Context.TELEPHONY_SERVICE);

                          String sMsg = "?";
                          // -200 is the value that means no reading and is passed on unchanged
                          // when no branch below finds a usable value.
                          int iSigStr = -200;       // if we don't get the actual dBm signal strength,
                                                  // return our none value -200

                          int iPt = telephonyManager.getPhoneType();
                          // if CDMA, return the cdma dbm
                          // if GSM, return the gsm signal
                          if (iPt == TelephonyManager.PHONE_TYPE_CDMA)
                            {
                              iSigStr = signalStrength.getCdmaDbm();
                              sMsg = "cdma dBM=" + iSigStr;
                            }
                          else if (iPt == TelephonyManager.PHONE_TYPE_GSM)
                            {
                              // The GSM value is an ASU reading from 0 to 31, with 99 meaning
                              // unknown; it becomes dBm in the conversion below.
                              iSigStr = signalStrength.getGsmSignalStrength();
                              sMsg = "gsm signal=" + iSigStr;
                              // 99 means unknown
                              if (iSigStr == 99)
                                {
                                  iSigStr = -200;
                                }
                            }
                          else if (iPt == TelephonyManager.PHONE_TYPE_NONE)
                            {
                              // No phone type reported: use whichever signal is available
                              int iSigStrC = signalStrength.getCdmaDbm();
                              int iSigStrE = signalStrength.getEvdoDbm();
                              int iSigStrG = signalStrength.getGsmSignalStrength();
                              if (Global.DEBUG)
                                {
                                  Utility.zlogD(TAG, "AE5NoPhone Evdo/Cdma/Gsm:" + iSigStrE + "/" + iSigStrC
                                      + "/" + iSigStrG);
                                }
                              // With no phone type, the sources are tried in the order GSM, CDMA,
                              // EVDO. Here 99 means GSM is unavailable and -1 means CDMA or EVDO
                              // is unavailable.
                              if (iSigStrG != 99)
                                {
                                  iSigStr = iSigStrG;
                                  sMsg = "gsm signal=" + iSigStr;
                                }
                              else if (iSigStrC != -1)
                                {
                                  iSigStr = iSigStrC;
                                  sMsg = "cdma dBM=" + iSigStr;
                                }
                              else if (iSigStrE != -1)
                                {
                                  iSigStr = iSigStrE;
                                  sMsg = "evdo dBM=" + iSigStr;
                                }
                              else
                                {
                                  // unknown
                                  if (Global.DEBUG)
                                    {
                                      Utility.zlogD(TAG, "AE5Radio signal strength unknown");
                                    }
                                }

                            }
                          else
                            {
                              if (Global.DEBUG)
                                {
                                  Utility.zlogD(TAG, "AE5Unknown PhoneType:" + iPt);
                                }
                            }
                          // convert to dBm
                          if (iSigStr >= 0 && iSigStr <= 31)
                            {
                              iSigStr = iSigStr * 2 - 113;
                            }
                          // if we don't get the actual dBm signal strength, return our none value -200
                          Core.updateNetworkSignalStrength(iSigStr, sMsg);
                        }
                        catch (SecurityException e)
                        {
                          Utility.zlogE(TAG, "A65failed to get telephonyManager.listen reset.", e);
                        }
                      }
                };
            
            // Register the phone state listener for signal strength changes
            try
              {
                TelephonyManager telephonyManager = (TelephonyManager)mcCtx.getSystemService(Context.TELEPHONY_SERVICE);
                
                // If registration throws, the error is logged and the loop still starts, so
                // response messages are handled without signal updates.
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
              }
            catch (SecurityException e)
            {
              Utility.zlogE(TAG, "AE1failed to get telephonyManager.listen set.", e);
            }
            
            mLooper = Looper.myLooper();
            // Blocks for the life of the thread until mLooper.quit is called from shutdown.
            Looper.loop();

        }

        /**
         * Unregisters the listener with LISTEN_NONE first, then quits the looper only while its
         * thread is alive. An exception from quit is swallowed and logged only in debug builds.
         */
        public void shutdown()
          {
            try
            {
              TelephonyManager telephonyManager = (TelephonyManager) mcCtx.getSystemService(Context.TELEPHONY_SERVICE);

              // Reset the phone state listener itself.
              telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            catch (SecurityException e)
            {
              Utility.zlogE(TAG, "A65failed to get telephonyManager.listen reset.", e);
            }
            
            if (mLooper != null && mLooper.getThread().isAlive())
              {
                try
                  {
                    mLooper.quit();
                  }
                catch (RuntimeException rte)
                  {
                    // This error likely occurs because of a re-initialization sequence ... can be ignored.
                    if (Global.DEBUG)
                      {
                        Utility.zlogE(TAG, "A66This error likely occurs because of a re-initialization sequence ... can"
                          + " be ignored.",
                          rte);
                      }
                  }
              }
          }

        /**
         * Returns null until run has created the handler, so a caller that uses it right after
         * start may receive null.
         */
        public Handler getEventHandler()
            {
                return mhMsg;
            }

    }
