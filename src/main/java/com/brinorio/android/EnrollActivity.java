/*
 * Enrolls the device from a scanned QR code, from a link carried as the launching intent's data,
 * or from a sign-up barcode passed as an extra. Each input becomes an enrollment Uri, which is
 * handed to EnrollService along with a one-shot PendingIntent for the reply. processBarcode
 * normalises the input, and doReEnroll starts the service and shows a blocking progress dialog.
 * onActivityResult, under REQUEST_CODE_RE_ENROLL, maps the service's result code to a restart, a
 * re-enroll confirmation or an error dialog. wasEnrolled, enrollmentUri and whether the progress
 * dialog is up are saved across re-creation, so onCreate can restore them and reshow progress
 * while the service is still busy.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brinorio.Settings;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class EnrollActivity extends AppCompatActivity {

    /**
     * Ids for the activity-managed dialogs: onCreateDialog builds each one once, and
     * onPrepareDialog sets its message every time showDialog is called.
     */
    private static final int CONFIRM_RE_ENROLL_DIALOG = 1;
    private static final int RESULT_DIALOG = 2;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE = "com.brinorio.enroll.STATE";
    private static final String WAS_ENROLLED = "com.brinorio.enroll.WAS_ENROLLED";
    private static final String URI = "com.brinorio.enroll.URI";

    /**
     * Request code baked into the service's PendingIntent; scan results are recognised by
     * IntentIntegrator.parseActivityResult instead, so this value is what separates the service
     * reply from a scan.
     */
    private static final int REQUEST_CODE_RE_ENROLL = 2;

    /**
     * Enrollment status taken from settings at creation; it picks the status text in onResume and
     * survives re-creation through the saved bundle.
     */
    private boolean wasEnrolled = false;
    /**
     * Last Uri handed to the service; the re-enroll confirmation resends it, and it is saved so a
     * re-created activity still has it.
     */
    private Uri enrollmentUri;
    /**
     * Non-null only while the progress dialog is showing; onSaveInstanceState uses that to record
     * STATE_ENROLLING.
     */
    private Dialog progressDialog;

    /**
     * Set when started with a sign-up barcode; it switches the progress dialog to log-in wording.
     */
    private boolean enrollingBySigningUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enroll);
        Button enrollment = findViewById(R.id.ButtonScanEnrollment);
        enrollment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanBarcode();
            }
        });
        TextView title = findViewById(R.id.page_title);
        title.setText(getString(R.string.welcome_to_app, getString(R.string.app_name)));

        Settings settings = Env.getSettings(this);
        // Saved state, if any, overrides this value further down.
        wasEnrolled = settings.isEnrolled();
        Bundle extras = getIntent().getExtras();
        // Only the first creation with the extra starts enrollment; a re-created one restores
        // the enrollment in flight below, as any other re-created one does.
        if (extras != null && extras.getString("signUpBarcode") != null)
        {
            // need to log in using data provided by sign up
            // hide the scan QR code button and title
            enrollment.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            findViewById(R.id.TextViewEnroll).setVisibility(View.GONE);

            enrollingBySigningUp = true;
            setTitle(R.string.action_log_in);

            String barcode = extras.getString("signUpBarcode");
            if (savedInstanceState == null) {
                processBarcode(barcode);
            }
        }
        // Runs on every re-creation and on a fresh start without a sign-up barcode; a fresh
        // sign-up start skips it because processBarcode has already begun enrollment.
        if (savedInstanceState != null || !enrollingBySigningUp)
        {
            int state = STATE_IDLE;
            if (savedInstanceState != null) {
                // Recover state from bundle
                state = savedInstanceState.getInt(STATE, STATE_IDLE);
                // Passing the settings value as the default keeps it when the bundle has no such
                // key.
                wasEnrolled = savedInstanceState.getBoolean(WAS_ENROLLED, wasEnrolled);
                String uri = savedInstanceState.getString(URI);
                if (uri != null) {
                    enrollmentUri = Uri.parse(uri);
                }
            } else if (isExternallyLaunched()) {
                // Was launched externally with an enrollment link
                String barcode = getIntent().getDataString();
                processBarcode(barcode);
                // The enrollment result is handled in onActivityResult
                return;
            }
            // STATE is only written while the progress dialog was up, so a missing key reads as
            // STATE_IDLE and nothing is reshown.
            switch (state) {
                case STATE_IDLE:
                    // No enrollment pending
                    break;
                case STATE_ENROLLING:
                    // We were enrolling before the orientation change
                    // If enrollment is still going, re-create the progress dialog
                    if (EnrollService.isBusy()) {
                        showProgressDialog();
                    }
                    break;
            }
        }


    }

    /**
     * True whenever the intent carries a data string, for example an enrollment link opened from a
     * QR reader; restartFirstActivity then relaunches the app's root activity instead of returning
     * a result.
     */
    private boolean isExternallyLaunched() {
        return getIntent() != null && getIntent().getDataString() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView textView = (TextView) findViewById(R.id.TextViewEnroll);
        String text = getString(wasEnrolled ? R.string.device_already_enrolled : R.string.device_not_enrolled);
        // When data is still queued, the status gets a note with the formatted size and the
        // account label; when the device is also not enrolled, a further sentence is appended.
        // With a queue size of 0, only the status line is shown.
        long queueSize = StorageDiagnostic.getTotalQueueSize(this);
        if (queueSize > 0) {
            String accountLabel = Env.getSettings(this).getAccountLabel();
            String humanQueueSize = Formatter.formatShortFileSize(this, queueSize);
            text = text + "\n\n" + getString(R.string.enroll_data_remaining, humanQueueSize, accountLabel);
            if (!wasEnrolled) {
                text = text + " " + getString(R.string.enroll_save_data, accountLabel);
            }
        }
        textView.setText(text);
    }

    /**
     * Starts the zxing scanner limited to QR formats; its result comes back through
     * onActivityResult.
     */
    public void scanBarcode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getString(R.string.scan_enrollment)).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES).initiateScan();
    }

    /**
     * The Yes button of the re-enroll confirmation resends the same Uri with force set to true,
     * which is the only place doReEnroll is called with force.
     */
    private final DialogInterface.OnClickListener enrollmentListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (enrollmentUri != null) {
                doReEnroll(enrollmentUri, true);
            }
        }
    };

    private void processBarcode(String barcode) {
        // Enrollment barcodes encode the URL for enrollment plus a secret key
        // Older generation encoded the URL and the key separated by a pipe character
        Uri uri = Uri.parse(barcode);
        // Check for URL form
        if ("https".equals(uri.getScheme()) && "enroll.example".equals(uri.getHost())
                && ("/enroll".equals(uri.getPath()) || "/debug-enroll".equals(uri.getPath()))) {
            // It's a barcode in URL form
            doReEnroll(uri, false);
        } else {
            // Check the old key/value barcodes
            int pipe = barcode.indexOf('|');
            // Only the first pipe splits; any later pipes stay inside the url part.
            if (pipe >= 0) {
                String code = barcode.substring(0, pipe);
                String url = barcode.substring(pipe + 1);
                uri = new Uri.Builder().scheme("https").authority("enroll.example").path("/enroll")
                        .appendQueryParameter("k", code).appendQueryParameter("u", url).build();
                doReEnroll(uri, false);
            } else {
                Toast.makeText(this, R.string.err_invalid_enrollment, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Parsed up front but consulted only in the non-enrollment branch below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RE_ENROLL) {
            dismissProgressDialog();
            if (resultCode == RESULT_OK) {
                // A missing extra reads as 1 and takes the success path; 2 means already enrolled,
                // and negative values are errors. 0 and values above 2 only close the progress
                // dialog.
                int code = data.getIntExtra("embark.result_code", 1);
                if (code == 1) {
                    restartFirstActivity();
                } else if (code == 2) {
                    // Already enrolled: ask for confirmation to re-enroll
                    showDialog(CONFIRM_RE_ENROLL_DIALOG);
                } else if (code < 0) { // All error codes are negative
                    Bundle args = new Bundle();
                    args.putInt("embark.result_code", code);
                    showDialog(RESULT_DIALOG, args);
                }
            } else {
                // Any result other than RESULT_OK, such as a cancel, shows the result dialog with
                // code 0, which onPrepareDialog renders as the generic enrollment failure.
                Bundle args = new Bundle();
                args.putInt("embark.result_code", 0);
                showDialog(RESULT_DIALOG, args);
            }
        } else {
            if (scanResult != null) {
                // Scanning result
                String barcode = scanResult.getContents();
                if (barcode != null) {
                    processBarcode(barcode);
                }
            } else {
                // Results that are neither the service reply nor a scan go to the default
                // handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * createPendingResult routes the service's reply back to onActivityResult under
     * REQUEST_CODE_RE_ENROLL, and FLAG_ONE_SHOT lets it be sent only once. The Uri is stored first
     * so that the confirmation dialog and saved state can reuse it.
     */
    private void doReEnroll(Uri url, boolean force) {
        enrollmentUri = url;
        PendingIntent resultIntent = createPendingResult(REQUEST_CODE_RE_ENROLL, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        Intent enroll = new Intent(this, EnrollService.class);
        enroll.putExtra("embark.result_intent", resultIntent);
        enroll.putExtra("embark.force", force);
        enroll.setData(url);
        startService(enroll);
        showProgressDialog();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgressDialog() {
        // Closing any existing dialog first means repeated calls, for example a restore followed
        // by a new scan, never stack two dialogs.
        dismissProgressDialog();
        String title;
        String message;
        if (enrollingBySigningUp)
        {
            title = getString(R.string.heading_log_in);
            message = getString(R.string.logging_in);

        }
        else
        {
            title = getString(R.string.enroll);
            message = getString(R.string.enrolling);
        }

        // Neither indeterminate nor cancelable, so the user cannot back out; only
        // dismissProgressDialog closes it.
        progressDialog = ProgressDialog.show(this, title, message, false, false);
    }

    /**
     * Called on every showDialog, so the message follows the latest arguments. For example, code
     * -5 shows the connection error, while -1, 0 or an unlisted code keep the generic failure text
     * that -6 also maps to.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == RESULT_DIALOG) {
            AlertDialog alert = (AlertDialog) dialog;
            int message = R.string.enrollment_failed;
            if (args != null) {
                int code = args.getInt("embark.result_code");
                if (code == -3) {
                    message = R.string.err_already_enrolled;
                } else if (code == -4) {
                    message = R.string.err_invalid_enrollment;
                } else if (code == -5) {
                    message = R.string.err_connection_failed;
                } else if (code == -6) {
                    message = R.string.enrollment_failed;
                } else if (code == -2) {
                    message = R.string.err_cert;
                }
            }
            alert.setMessage(getString(message));
        } else if (id == CONFIRM_RE_ENROLL_DIALOG) {
            AlertDialog alert = (AlertDialog) dialog;
            // The confirmation text includes the formatted size of the data currently queued.
            long queueSize = StorageDiagnostic.getTotalQueueSize(this);
            String humanQueueSize = Formatter.formatShortFileSize(this, queueSize);
            alert.setMessage(getString(R.string.confirm_re_enroll, humanQueueSize));
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    /**
     * Used after a successful enrollment and by finishListener.
     */
    private void restartFirstActivity() {
        // Close protected views and restart from the main top-level activity
        ViewCloser.requestRestart(this);
        // If launched from an external source (e.g. QR reader)
        // then close this activity and launch the root activity
        if (isExternallyLaunched()) {
            finish();

            Context packageContext = getBaseContext();

            // Find the first activity in the application
            Intent intent = packageContext.getPackageManager().getLaunchIntentForPackage(packageContext.getPackageName());
            // Clear any stale activities
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // No need for the enroll activity anymore
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Called once per id; the placeholder messages set here are replaced in onPrepareDialog. Ids
     * other than the two known ones yield null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (id == CONFIRM_RE_ENROLL_DIALOG) {
            builder.setTitle(R.string.enroll).setMessage("").setCancelable(true)
                    .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, enrollmentListener);
            dialog = builder.create();
        } else if (id == RESULT_DIALOG) {
            // Handle this dialog in onPrepareDialog when results have been returned
            builder.setTitle(R.string.enroll).setMessage(R.string.enrollment_failed)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, null);
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(WAS_ENROLLED, wasEnrolled);
        if (enrollmentUri != null) {
            outState.putString(URI, enrollmentUri.toString());
        }
        // Records enrolling only while the dialog is up; otherwise the key is left out and
        // onCreate falls back to STATE_IDLE.
        if (progressDialog != null) {
            outState.putInt(STATE, STATE_ENROLLING);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the dialog here keeps its window from staying attached to a destroyed activity.
        dismissProgressDialog();
    }

    /**
     * Values stored under the STATE key.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ENROLLING = 1;

    /**
     * Click handler that runs the same restart as a successful enrollment.
     */
    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            restartFirstActivity();
        }
    };
}
