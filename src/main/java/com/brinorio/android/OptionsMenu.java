/*
 * Supplies a shared options menu for a host activity. It inflates the menu, maps item taps to
 * sync, diagnostics, about, help and re-enroll or sign-out, and builds the dialogs for ids 1 to 3
 * that the host's showDialog calls request. The host must forward its menu callbacks, dialog
 * creation, onResume and onPause here, as MainActivity does. The resume and pause pair registers
 * and removes a receiver that keeps the error item's visibility in step with diagnostic status.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.log.Logger;

public class OptionsMenu {

  private static final Logger log = Logger.get("OptionsMenu");

  /**
   * Only result broadcasts refresh the error item; progress broadcasts are accepted and ignored.
   */
  private BroadcastReceiver diagnosticsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Diagnostic.PROGRESS_BROADCAST)) {
        // Progress updates are ignored
      } else if (intent.getAction().equals(Diagnostic.RESULT_BROADCAST)) {
        updateDiagnosticStatus();
      }
    }
  };

  private Activity activity;
  /**
   * Stays null until createOptionsMenu runs, so status updates that arrive before the menu exists
   * are skipped.
   */
  private MenuItem errorItem;

  public OptionsMenu(Activity activity) {
    this.activity = activity;
  }

  /**
   * The stored activity must be an AppCompatActivity, or this cast throws ClassCastException.
   */
  public AppCompatActivity getSherlockActivity() {
    return (AppCompatActivity) activity;
  }

  public void createOptionsMenu(Menu menu) {
    /* Create menu items */
    MenuInflater inflater = getSherlockActivity().getMenuInflater();
    inflater.inflate(R.menu.view, menu);

    /* Rename Re-enroll to Sign-out in the sign-up scenario */
    boolean usingSignUps = Env.getSettings(activity).getUseSignUps();
    // With sign-ups on, the re-enroll item is relabeled as sign-out and About is hidden.
    // onOptionsItemSelected checks the same setting, so the label matches the action.
    if (usingSignUps) {
      MenuItem reEnrollItem = menu.findItem(R.id.menu_re_enroll);
      reEnrollItem.setTitle(activity.getString(R.string.action_sign_out));

      /* Hide the About menu item in the sign-up scenario */
      MenuItem aboutItem = menu.findItem(R.id.menu_about);
      aboutItem.setVisible(false);
    }

    errorItem = menu.findItem(R.id.menu_error);
    updateDiagnosticStatus();
  }

  /**
   * Returns false for any id not listed here.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.menu_synchronize) {
      Env.getSyncInterface(activity).fullSync();
    } else if (itemId == R.id.menu_diagnostics || itemId == R.id.menu_error) {
      showStatus();
    } else if (itemId == R.id.menu_about) {
      showAbout();
    } else if (itemId == R.id.menu_help) {
      showHelp();
    } else if (itemId == R.id.menu_re_enroll) {
      if (Env.getSettings(activity).getUseSignUps()) {
        // Id 3 is the sign-out confirmation built in createDialog. The host's onCreateDialog must
        // route this id here, as MainActivity's fallback branch does.
        activity.showDialog(3);
      } else {
        scanEnrollmentBarcode();
      }
    } else {
      // Invalid item
      return false;
    }
    return true;
  }

  /**
   * Ids 1 and 2 share one builder with a single OK button and differ only in title and message. Id
   * 3 adds confirm and cancel buttons, and any other id returns null.
   */
  public Dialog createDialog(int id, Bundle args) {
    Dialog dialog = null;
    if (id == 1 || id == 2) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      switch (id) {
        case 1:
          builder.setTitle(R.string.about);

          /* Show who the application is registered to */
          builder.setMessage(activity.getString(R.string.text_registered_to,
              Env.getSettings(activity).getUserName(null)));
          break;
        case 2:
          builder.setTitle(R.string.help);
          builder.setMessage(R.string.text_help);
          break;
      }
      builder.setCancelable(true)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
			public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
      dialog = builder.create();
    } else if (id == 3) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.action_sign_out)
          .setMessage(R.string.sign_out_warning)
          .setCancelable(true)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              // Unenrolling happens before the host closes. When MainActivity gets result 4 for
              // request code 2, its start() then finds no enrollment and opens enrollment or
              // landing.
              Env.unenroll(activity);
              showLandingScreen();
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
      dialog = builder.create();
    }
    return dialog;
  }

  public void showStatus() {
    /* Launch the diagnostics activity */
    Intent statusIntent = new Intent(activity, DiagnosticsActivity.class);
    activity.startActivity(statusIntent);
  }

  public void showHelp() {
    activity.showDialog(2);
  }

  public void showAbout() {
    activity.showDialog(1);
  }

  public void scanEnrollmentBarcode() {
    /* Launches EnrollActivity so user can scan barcode */
    Intent intent = new Intent(activity, EnrollActivity.class);
    activity.startActivity(intent);
  }

  public void showLandingScreen() {
    // Result code 4 is what MainActivity reads, for request code 2, as a cue to run start() again.
    activity.setResult(4);
    activity.finish();
  }

  /**
   * Updates the diagnostics icon with the current status
   */
  private void updateDiagnosticStatus() {
    int status = Diagnostic.getStatus();
    if (errorItem != null) {
      // A status of 0 hides the error item; any other value shows it.
      if (status == 0) {
        errorItem.setVisible(false);
      } else {
        errorItem.setVisible(true);
      }
    }
  }

  /**
   * Broadcasts sent while paused were not received, so the icon is first refreshed from the
   * current status.
   */
  public void onResume() {
    /* Update diagnostics icon from current diagnostic state */
    updateDiagnosticStatus();

    /* Register a broadcast receiver for updates to diagnostic state */
    activity.registerReceiver(diagnosticsReceiver, Diagnostic.getBroadcastFilter());

    /* Trigger automatic refresh of diagnostics */
    Diagnostic.autoRefresh(activity);
  }

  /**
   * This must pair with onResume, since each resume registers the receiver again.
   */
  public void onPause() {
    /* Unregister for broadcasts when not active */
    Util.safeUnregisterReceiver(activity, diagnosticsReceiver);
  }
}
