/*
 * Runs database synchronize, restore and compact operations in background services and shows their
 * progress. Callers start it through the static helpers, passing a "login" extra and optionally an
 * "Action" extra. onCreate builds the three service intents, wires the Synchronize and Compact
 * buttons, and may start an action at once. Each operation registers a listener with Synchronize,
 * whose updateUI calls are posted to the UI thread to move the progress bar and status text. A
 * terminal message stops the service, sets a result and finishes the screen. onDestroy stops all
 * three services.
 */
package com.brivoNia.gpsTrainer.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.ExportDatabaseFileTask;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.ImportDatabaseFileTask;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.StateEnum;
import com.brivoNia.gpsTrainer.Synchronize;
import com.brivoNia.gpsTrainer.interfaces.ServiceUpdateUIListener;
import com.brivoNia.gpsTrainer.service.CompactDatabaseService;
import com.brivoNia.gpsTrainer.service.RestoreDatabaseService;
import com.brivoNia.gpsTrainer.service.SyncDatabaseService;

public class DataActivity extends Activity {

  /**
   * Values of the "Action" extra read in onCreate; 0, the default when the extra is absent, starts
   * nothing.
   */
  public static final int ACTION_RESTORE_FROM_SERVER      = 2;
  public static final int ACTION_SYNCHRONIZE_TO_SERVER    = 3;
  public static final int ACTION_RESTORE_FROM_BACKUP      = 4;
  /**
   * Result codes that the synchronize listener returns for permission and server failures,
   * alongside RESULT_OK.
   */
  public static final int RESULT_NO_PERMISSION            = 1;
  public static final int RESULT_SERVER_UNAVAILABLE       = 5;

  /**
   * Menu item ids, added only in debug mode.
   */
  private static final int OPTION_BACKUP                  = 0;
  private static final int OPTION_RESTORE                 = 1;

  /**
   * Read from the "login" extra and passed on to the sync and restore services as their own
   * "login" extra.
   */
  private String login                 = null;
  private TextView status;
  /**
   * Created in onCreate and stopped in onDestroy; each DONE handler also stops its own service
   * earlier.
   */
  Intent svcSync;
  Intent svcRestore;
  Intent svcCompact;

  /**
   * Assigned in onCreate, though disableButtons, enableButtons, compact and restore look the same
   * view up again by id.
   */
  ProgressBar progressBar;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Backup and restore to external storage are offered only when Globals reports debug mode.
    if (Globals.getInstance(getApplicationContext()).getDebug()) {
      menu.add(0, OPTION_BACKUP, 0, R.string.menu_backup_database);
      menu.add(0, OPTION_RESTORE, 0, R.string.menu_restore_database);
    }
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int menuId, MenuItem item) {
    switch (item.getItemId()) {

    case OPTION_BACKUP:
      backupToSDCard();
      break;
    case OPTION_RESTORE:
      restoreFromSDCard();
      break;
    }
    return true;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A sync still marked as running when the screen goes away is marked complete, because
    // synchronize() refuses to start while the state is Synchronizing.
    if (RunState.getInstance(getApplicationContext()).getCurrentState() == StateEnum.Synchronizing) {
      RunState.getInstance(getApplicationContext()).setCurrentState(StateEnum.SynhronizingComplete);

    }
    stopService(svcSync);
    stopService(svcRestore);
    stopService(svcCompact);
  }

  /**
   * Shows the progress bar and disables both buttons while an operation runs; enableButtons
   * reverses both.
   */
  private void disableButtons() {
    Button synchronizeButton = (Button) findViewById(R.id.DataSynchronizeButton);

    Button compactButton = (Button) findViewById(R.id.DataCompactButton);
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
    progressBar.setVisibility(ProgressBar.VISIBLE);
    synchronizeButton.setEnabled(false);
    compactButton.setEnabled(false);

  }

  private void enableButtons() {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
    progressBar.setVisibility(ProgressBar.INVISIBLE);
    Button synchronizeButton = (Button) findViewById(R.id.DataSynchronizeButton);

    Button compactButton = (Button) findViewById(R.id.DataCompactButton);
    synchronizeButton.setEnabled(true);
    compactButton.setEnabled(true);
  }

  @Override
  public void onBackPressed() {

  }

  /**
   * Launches this screen for a result with a login and a restore action; start below passes no
   * action, so nothing runs until a button is pressed.
   */
  public static void startRestore(Activity activity, int requestCode, String login) {
    Intent intent = new Intent(activity, DataActivity.class);
    intent.putExtra("login", login);
    intent.putExtra("Action", ACTION_RESTORE_FROM_SERVER);
    activity.startActivityForResult(intent, requestCode);
  }

  public static void startSynchronization(FragmentActivity activity, int requestCode, String login) {
    Intent intent = new Intent(activity, DataActivity.class);
    intent.putExtra("login", login);
    intent.putExtra("Action", ACTION_SYNCHRONIZE_TO_SERVER);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * This overload starts without a result and adds FLAG_ACTIVITY_NEW_TASK so that a non-activity
   * context can launch it.
   */
  public static void startSynchronization(Context context, String login) {
    Intent intent = new Intent(context, DataActivity.class);
    intent.putExtra("login", login);
    intent.putExtra("Action", ACTION_SYNCHRONIZE_TO_SERVER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void start(FragmentActivity activity, int requestCode, String login) {
    Intent intent = new Intent(activity, DataActivity.class);
    intent.putExtra("login", login);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Shows the progress bar, then hands the compact service intent to compact(Activity, Intent).
   */
  private void compact() {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
    progressBar.setVisibility(View.VISIBLE);
    compact(this, svcCompact);
  }

  private void restore() {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
    progressBar.setVisibility(View.VISIBLE);
    status.setText(R.string.restoring_database);
    restore(this, login);
  }

  /**
   * The import runs as an async task only when external storage is mounted; otherwise a toast
   * explains why.
   */
  private void restoreFromSDCard() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      new ImportDatabaseFileTask(this).execute();

    } else {

      Toast.makeText(this, "External storage is not available, unable to import data.", Toast.LENGTH_LONG).show();

    }

  }

  private void backupToSDCard() {

    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

      new ExportDatabaseFileTask(this).execute();

    } else {

      Toast.makeText(this, "External storage is not available, unable to export data.", Toast.LENGTH_LONG).show();

    }
  }

  void restore(final Activity activity, String login) {
    // The listener is registered before the restore service is started.
    Synchronize.setUpdateListener(new ServiceUpdateUIListener() {
      @Override
      public void updateUI(final String newData, final int count, final int max) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // A null message is treated as an empty string. On DONE the service is stopped and the
            // screen finishes with RESULT_OK, while the progress and status lines below still run
            // for that last message.
            String s = newData == null ? "" : newData;
            if (s.equals(Synchronize.DONE)) {
              stopService(svcRestore);
              enableButtons();
              Intent mIntent = new Intent();
              setResult(RESULT_OK, mIntent);
              finish();
            }
            progressBar.setProgress(count);
            progressBar.setMax(max);
            status.setText(s);
          }
        });
      }
    });

    svcRestore.putExtra("login", login);
    startService(svcRestore);
  }

  void synchronize(final Activity activity, String login) {
    Synchronize.setUpdateListener(new ServiceUpdateUIListener() {
      @Override
      public void updateUI(final String newData, final int count, final int max) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Three terminal messages map to result codes. DONE first notifies CourseActivity of a
            // database change and gives RESULT_OK, "PermissionDenied" gives RESULT_NO_PERMISSION,
            // and SERVER_UNAVAILABLE gives RESULT_SERVER_UNAVAILABLE. Any other message is shown
            // as progress.
            if (newData.equals(Synchronize.DONE)) {
              CourseActivity.notifyDatabaseChange(getContentResolver());
              returnResult(RESULT_OK);
            } else if (newData.equals("PermissionDenied")) {
              returnResult(RESULT_NO_PERMISSION);
            } else if (newData.equals(Synchronize.SERVER_UNAVAILABLE)) {
              returnResult(RESULT_SERVER_UNAVAILABLE);
            } else {
              progressBar.setMax(max);
              progressBar.setProgress(count);
              status.setText(newData);
            }
          }

          // Shared exit for the terminal messages: stops the sync service, re-enables the buttons,
          // sets the code and finishes.
          private void returnResult(int resultCode) {
            stopService(svcSync);
            enableButtons();
            Intent mIntent = new Intent();
            setResult(resultCode, mIntent);
            finish();
          }
        });
      }
    });

    // The login reaches the service through the intent extra.
    svcSync.putExtra("login", login);
    startService(svcSync);

  }

  private void synchronize() {

    // A sync starts only when RunState shows no sync, race or learning session in progress.
    if (RunState.getInstance(getApplicationContext()).getCurrentState() != StateEnum.Synchronizing
        && RunState.getInstance(getApplicationContext()).getCurrentState() != StateEnum.Racing
        && RunState.getInstance(getApplicationContext()).getCurrentState() != StateEnum.Learning) {
      RunState.getInstance(getApplicationContext()).setCurrentState(StateEnum.Synchronizing);
      progressBar.setVisibility(View.VISIBLE);
      synchronize(this, login);
      RunState.getInstance(getApplicationContext()).setCurrentState(StateEnum.SynhronizingComplete);
    } else {
      // Nothing started, so the buttons the click disabled come back.
      enableButtons();
    }

  }

  /**
   * Takes the service intent as a parameter and, unlike restore and synchronize, adds no login to
   * it. Progress handling matches restore: DONE stops the service and finishes with RESULT_OK.
   */
  private void compact(final Activity activity, final Intent intent) {
    Synchronize.setUpdateListener(new ServiceUpdateUIListener() {
      @Override
      public void updateUI(final String newData, final int count, final int max) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (newData.equals(Synchronize.DONE)) {
              stopService(intent);
              enableButtons();
              Intent mIntent = new Intent();
              setResult(RESULT_OK, mIntent);
              finish();

            }
            progressBar.setProgress(count);
            progressBar.setMax(max);
            status.setText(newData);
          }
        });

      }
    });
    startService(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    Bundle extras = getIntent().getExtras();
    this.login = extras != null ? extras.getString("login") : null;
    // A missing login is logged as a crash, but the screen still opens.
    if (this.login == null) {
      Logging.getLogErrors(getApplicationContext()).LogCrash("DataActivity invoked without a login");
    }
    // Stays 0 without extras, and getInt also yields 0 when the key is absent.
    int action = 0;
    if (extras != null) {
      action = extras.getInt("Action");
    }

    setContentView(R.layout.data_activity);
    svcSync = new Intent(DataActivity.this, SyncDatabaseService.class);
    svcRestore = new Intent(DataActivity.this, RestoreDatabaseService.class);
    svcCompact = new Intent(DataActivity.this, CompactDatabaseService.class);

    // Runs before the progressBar field is assigned, which works because enableButtons looks the
    // bar up itself.
    enableButtons();

    progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
    progressBar.setVisibility(ProgressBar.INVISIBLE);
    // Hidden and indeterminate until an operation shows it.
    progressBar.setIndeterminate(true);
    status = (TextView) findViewById(R.id.TextViewStatus);

    final Button synchronizeButton = (Button) findViewById(R.id.DataSynchronizeButton);
    synchronizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        disableButtons();
        synchronize();
      }
    });

    final Button compactButton = (Button) findViewById(R.id.DataCompactButton);
    compactButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        disableButtons();
        compact();
      }
    });

    // An action from the extras runs straight away; a restore from backup hides both buttons
    // first, so only the import runs.
    if (action == ACTION_RESTORE_FROM_SERVER) {
      restore();
    }
    else if (action == ACTION_SYNCHRONIZE_TO_SERVER) {
      synchronize();
    }
    else if (action == ACTION_RESTORE_FROM_BACKUP) {
      compactButton.setVisibility(ProgressBar.GONE);
      synchronizeButton.setVisibility(ProgressBar.GONE);
      restoreFromSDCard();
    }
  }

}
