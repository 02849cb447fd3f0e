package com.brinorio.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.brinorio.CodeError;
import com.brinorio.Version;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.ui.NotificationManager;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;

import java.io.IOException;

/**
 * Entry activity that sends the user to enrollment or landing (request code 1) or to the main view
 * (request code 2), and shows download and first-sync progress until the main view can open.
 */
public class MainActivity extends AppCompatActivity {

  private static final Logger log = Logger.get("MainActivity");

  private static final int DIALOG_APP_DOWNLOAD_ERROR = 101;
  private static final int DIALOG_NOAPP = 102;
  private static final int DIALOG_INCOMPATIBLE = 103;
  private static final int DIALOG_UNEXPECTED_ERROR = 104;

  /**
   * Layout currently used for first-sync progress, so setContentView only runs when it changes. It
   * is static, so all instances share it; onResume resets it to first_sync.
   */
  private static int initSyncContentView;

  private Dialog dialog;
  /**
   * Starts at -3, a value updateProgress is never given (it gets -2, -1 or 0..1), so the first
   * update always applies.
   */
  private double lastProgress = -3;
  /**
   * Last non-negative first-sync progress (0..100). The retry button redraws with it. onResume
   * sets -1, so a retry before any progress arrives keeps the error layout.
   */
  private int lastInitSyncProgress = 0;
  private OptionsMenu optionsMenu = new OptionsMenu(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Checks if triggered by notification first */
    if (NotificationManager.triggeredByNotification(getIntent())) {
      NotificationManager.get(this).clearNotifications();
      Env.getSyncInterface(this).fullSync();
    }

    // A non-root instance only finishes. The notification sync above still runs first.
    if (!isTaskRoot()) {
      /*
       * Activity is not the root of its task. In this case we don't follow the
       * normal start method, which checks for app downloads etc., but just close
       * rather than starting a duplicate activity.
       */
      finish();
    } else {
      /* Checks that user is enrolled etc. */
      start();
    }
  }

  protected void start() {
    if (Env.isEnrolled(this)) {
      /* Do a sync since the user is enrolled */
      Env.getSyncInterface(this).fullSync();

      /* Load the navigation view */
      loadMainView(true);
    } else {
      /*
       * Check the package name to see if we use the default bundle,
       * in which case we have to show the enrollment, otherwise
       * we use the landing.
       */
      String bundleId = DeviceData.getPackageName(this);
      if (CustomBrandedConfiguration.isDefaultBundleId(bundleId)) {
        Env.getSettings(this).setUseSignUps(false);
        // we need the enroller
        Intent intent = new Intent(this, EnrollActivity.class);
        // Request code 1 covers both enrollment and landing; onActivityResult treats them the
        // same.
        startActivityForResult(intent, 1);
      } else {
        // No enrollment. Using New Apps.
        // we need to show the landing screen.
        Intent intent = new Intent(this, LandingActivity.class);
        startActivityForResult(intent, 1);
      }
    }
  }

  protected Intent getMainIntent(Application app) throws CodeError, IOException {
    return ViewActivity.getMainIntent(this, app);
  }

  /**
   * Gets the latest application version and starts the app if
   * the application has been initialized already, or shows an error.
   */
  private void loadMainView(boolean reload) {
    // Any earlier dialog, including the download progress dialog, is closed before this run
    // decides what to show.
    dismissDialog();
    
    Env.getSyncInterface(this).fullSync();

    try {
      Application app = Env.getLatestApplication(this);
      if (app != null) {
    	  
        /*
         * Store latest application settings for use by the application to facilitate
         * sharing across a family of applications.
         */
        Env.getSettings(this).setApplicationName(app.getName());
        Env.getSettings(this).setApplicationLabel(app.getLabel());
        
        /* Check for supported launcher version. */
        Version launcherVersion = DeviceData.getLauncherVersion(this);
        if (!app.isSupportedLauncherVersion(launcherVersion)) {
          showDialog(DIALOG_INCOMPATIBLE);
          
        } else if (Env.isFirstSync(this)) {
          /* Do our first sync to load the data */
          setContentView(R.layout.first_sync);

          /* Setup ActionBar */
          Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar_widget);
          setSupportActionBar(toolbar);
          // Returns early so the app_download layout set below does not replace first_sync. The
          // progress broadcast takes over from here.
          return;

        } else {
        	
          /* Load the navigation view */
          Intent intent = getMainIntent(app);
          // Request code 2. A result of 4 from this activity restarts the flow in
          // onActivityResult; any other result closes unless a restart is pending.
          startActivityForResult(intent, 2);
          return;
        }
      } else {
        // With reload, a progress dialog waits for the download broadcast, which calls back with
        // reload false. That second pass shows an error dialog instead, so the loop runs at most
        // once more per retry.
        if (reload) {
          showProgressDialog();
        } else {
          showDialog(DIALOG_NOAPP);
        }
      }
    } catch (Exception e) {
      log.error("Error loading application", e);
      if (reload) {
        showProgressDialog();
      } else {
        showDownloadErrorDialog(e.getMessage());
      }
    }

    /* Setup UI elements */
    setContentView(R.layout.app_download);

    /* Setup ActionBar */
    Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar_widget);
    setSupportActionBar(toolbar);
  }

  private void showDownloadErrorDialog(String message) {
    /* If an error occurred downloading the application, show a dialog to inform the user */
    Bundle args = new Bundle();
    args.putString("message", message);
    showDialog(DIALOG_APP_DOWNLOAD_ERROR, args);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    if (id == DIALOG_APP_DOWNLOAD_ERROR) {
      AlertDialog alert = (AlertDialog) dialog;
      // showDialog reuses the dialog built once in onCreateDialog, so the message from args has to
      // be set again on every show. Only showDownloadErrorDialog shows this id, and it always
      // passes args.
      alert.setMessage(args.getString("message"));
    }
    super.onPrepareDialog(id, dialog, args);
  }

  public void launchUpdate() {
    try {
      Application app = Env.getLatestApplication(this);
      if (app == null) {
        throw new Exception("Could not get application to determine update method.");
      }

      Uri uri;
      if (app.getAndroidUpdateUrl() != null) {
        /* If we have an update URL use this for the update */
        uri = Uri.parse(app.getAndroidUpdateUrl());
      } else {
        /* Otherwise use the play store for updating */
        String packageName = DeviceData.getPackageName(this);
        if (packageName == null) {
          throw new Exception("Could not get package name for Play Store update.");
        }
        // With no custom update URL, the Play Store details page for this package is used.
        uri = Uri.parse("market://details?id=" + packageName);
      }

      /* Create an intent to open the update URL and exit */
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      // If nothing can open the URI, the thrown exception leads to the unexpected-error dialog
      // instead of a crash from startActivity.
      if (DeviceData.isIntentAvailable(this, intent)) {
        startActivity(intent);
      } else {
        throw new Exception("Could not find an application to open the update.");
      }
    } catch (Exception e) {
      log.error(e);
      showDialog(DIALOG_UNEXPECTED_ERROR);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    /* Create the alert dialog for the given id */
    Dialog dialog;
    if (id == DIALOG_APP_DOWNLOAD_ERROR) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.error)
          .setMessage(R.string.error_loading)
          .setCancelable(false)
          .setPositiveButton(R.string.retry_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              loadMainView(true);
            }
          })
          .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              finish();
            }
          });
      dialog = builder.create();
    } else if (id == DIALOG_UNEXPECTED_ERROR) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.error)
          .setMessage(R.string.error_launching_update)
          .setCancelable(false)
          .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              finish();
            }
          });
      dialog = builder.create();
    } else if (id == DIALOG_NOAPP) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.error)
          .setMessage(R.string.error_no_app)
          .setCancelable(false)
          .setPositiveButton(R.string.retry_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              loadMainView(true);
            }
          })
          .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              finish();
            }
          });
      dialog = builder.create();
    } else if (id == DIALOG_INCOMPATIBLE) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      String message = getString(R.string.journey_outdated, getString(R.string.app_name));
      builder.setTitle(R.string.error)
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(R.string.update_play_store, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The incompatible dialog is not dismissed and cannot be cancelled, so it stays up
              // if the user comes back.
              launchUpdate();
            }
          })
          .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              finish();
            }
          });
      dialog = builder.create();
    } else {
      // The options menu's dialogs (about, help, sign out), as ViewActivity builds them.
      dialog = optionsMenu.createDialog(id, null);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu.createOptionsMenu(menu);

    /* Hide About and Help during download or initial sync */
    MenuItem aboutItem = menu.findItem(R.id.menu_about);
    MenuItem helpItem = menu.findItem(R.id.menu_help);
    // This activity always hides both, after OptionsMenu has already set its own visibility.
    aboutItem.setVisible(false);
    helpItem.setVisible(false);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return optionsMenu.onOptionsItemSelected(item);
  }

  /**
   * Toggle the spinner next to the menu on or off.
   *
   * @param visibility Whether to turn the spinner on or off
   */
  void showSpinner(boolean visibility) {
    ProgressBar spinner = (ProgressBar) findViewById(R.id.progress_spinner);
    if (spinner != null) {
      if (visibility) {  // if True we show the spinner
        spinner.setVisibility(View.VISIBLE);
      } else {  // if false we hide the spinner
        spinner.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Update the progress bar according to the sync progress
   *
   * @param progress
   */
  private void updateProgress(double progress) {
    /* If the progress has changed, update the progress bar */
    if (progress != lastProgress) {
      lastProgress = progress;
      if (progress == -2) {
        /* -2 indicates sync is idle, so don't display the progress bar */
        setProgressBarVisibility(false);
        // The window progress scale runs 0..10000; filling it to the end while hidden keeps a
        // stale value from showing.
        setProgress(Window.PROGRESS_END);
        showSpinner(false);

      } else if (progress == -1) {
        /* Indeterminate progress (sync is busy so display the spinner */
        setProgressBarVisibility(false);
        setProgress(Window.PROGRESS_END);
        showSpinner(true);
      } else {
        /* 0 to 1 progress, update the progress bar */
        setProgressBarVisibility(true);
        // Scales 0..1 to 0..10000, e.g. 0.25 gives 2500.
        setProgress((int) (progress * Window.PROGRESS_END));
        showSpinner(true);
      }
    }
  }

  /**
   * Update the progress bar according to the current sync state
   */
  private void updateProgress() {
    AndroidSyncImplementation.SyncState state = AndroidSyncImplementation.getState();
    if (state.isBusy()) {
      /* If busy get progress from sync state */
      SyncResult result = state.getLatestSuccessfulResult();
      // A completed result while still busy means a new pass with no progress yet, so the spinner
      // is shown instead of a full bar.
      if (result != null && !result.isComplete()) {
        updateProgress(result.getProgress());
      } else {
        /* Unknown progress, so show indeterminate */
        updateProgress(-1);
      }
    } else {
      /* If idle don't show the progress bar */
      updateProgress(-2);
    }
  }

  /**
   * Update progress bar on first sync activity
   *
   * @param progress progress percentage positive for a success -1 for a failure
   */
  private void updateInitialSyncProgressBar(int progress) {
    final int useLayout;

    // A negative value switches to the error layout but keeps lastInitSyncProgress, so the bar
    // still shows the last good value.
    if (progress >= 0) {
      useLayout = R.layout.first_sync;
      lastInitSyncProgress = progress;
    } else {
      useLayout = R.layout.first_sync_err;
    }

    if (useLayout != initSyncContentView) {
      setContentView(useLayout);
      initSyncContentView = useLayout;

      /* Setup ActionBar */
      Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar_widget);
      setSupportActionBar(toolbar);
    }

    // Refreshed on every call, even when the layout did not change.
    ProgressBar progressBar = ((ProgressBar) findViewById(R.id.downloadProgress));
    progressBar.setProgress(lastInitSyncProgress);
  }

  private void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissDialog();
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    /* Set click listener if there is a retry button in the layout */
    Button btnInitSyncRetry = (Button) findViewById(R.id.btnInitSyncRetry);
    if (btnInitSyncRetry != null) {
      btnInitSyncRetry.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Env.getSyncInterface(MainActivity.this).fullSync();
          // Redraws with the last good progress. Any value of 0 or more puts the normal first-sync
          // layout back.
          updateInitialSyncProgressBar(lastInitSyncProgress);
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    /* Listen for progress broadcasts from the sync service */
    IntentFilter filter = new IntentFilter();
    filter.addAction(AndroidSyncImplementation.PROGRESS_BROADCAST);
    // Registered only while resumed. Broadcasts sent while paused are missed, so the views only
    // catch up on the next broadcast.
    registerReceiver(progressReceiver, filter);

    ViewCloser.resetState(this);

    // Any first-sync layout set while paused is forgotten, so the next update sets its layout
    // again.
    initSyncContentView = R.layout.first_sync;
    lastInitSyncProgress = -1;

    optionsMenu.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    /* Stop listening for progress broadcasts when the activity is not active */
    Util.safeUnregisterReceiver(this, progressReceiver);

    optionsMenu.onPause();
  }

  private void showProgressDialog() {
    dismissDialog();
    // Not cancelable, so it closes only when the download-complete broadcast arrives or another
    // dialog replaces it. The instanceof checks in the receiver depend on this field.
    dialog = ProgressDialog.show(this, "Application Download", "Downloading application...", false,
        false);
  }

  private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Missing extras read as 0, which matches the action 0 branch below when the state is also
      // given.
      int action = intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, 0);
      int state = intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0);

      /* Update the progress bar */
      updateProgress();

      /*
       * When download completes, if we were showing a progress dialog
       * then dismiss this and display the navigation view
       */
      if (action == 4
          && state == 2
          && dialog instanceof ProgressDialog) {
        dismissDialog();
        loadMainView(false);
      }

      if (action == 1) {
        try {
          AndroidSyncImplementation.SyncState syncstate = AndroidSyncImplementation.getState();
          SyncResult syncresult = syncstate.getLatestSuccessfulResult();

          if (null != syncresult && !syncresult.isComplete()) {

            /* Compute the progress up.. */
            int progress = (int) (syncresult.getProgress() * 100);
            /* .. and reflect it to the progress bar */
            updateInitialSyncProgressBar(progress);
          }

        } catch (Exception e) {
        }
      }

      if (action == 0
          && state == 2) {
        AndroidSyncImplementation.SyncState syncstate = AndroidSyncImplementation.getState();
        if (syncstate.isSuccessful()) {

          if (Env.isFirstSync(context)) {

            // Marked complete before loadMainView, so that call opens the main intent instead of
            // showing first_sync again.
            Env.getSettings(context).completeFirstSync();

            if (dialog instanceof ProgressDialog) {
              dismissDialog();
            }
            loadMainView(false);
          }
        } else {
          // Any unsuccessful sync shows the first-sync error layout, even when this is not the
          // first sync.
          updateInitialSyncProgressBar(-1);
        }
      }
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1) {
      /*
		 * Returning from enrollment or landing. If it was successfully completed we load
		 * the main view (it will do a fullSync), otherwise we close.
		 */
      if (resultCode == RESULT_OK) {
        loadMainView(true);

      } else if (resultCode == 3) {
        /* Launch EnrollActivity */
        Intent intent = new Intent(this, EnrollActivity.class);
        startActivityForResult(intent, 1);

      } else {
        finish();
      }

    } else if (requestCode == 2) {
      // A pending restart is checked before the result code. The state is reset afterwards in both
      // cases.
      if (ViewCloser.shouldRestart(this)) {
        // restarting after an update
        start();
      } else {
        // 4 is set by OptionsMenu.showLandingScreen after sign-out; start() then sees the user is
        // no longer enrolled.
        if (resultCode == 4) {
          start();
        } else {
          finish();
        }
      }
      ViewCloser.resetState(this);

    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
