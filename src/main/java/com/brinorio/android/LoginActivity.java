/*
 * Runs either a sign-up or a log-in for one app configuration, as chosen by the intent action.
 * onCreate reads the app JSON and fills the environment spinner with the environments marked
 * selected. It then wires the action and forgot-password buttons and registers a receiver for the
 * "SignUpService" broadcast. The action button validates input, shows a progress dialog and hands
 * the request to ConfigurationService. The receiver closes the dialog and either opens
 * EnrollActivity with an enrollment link or shows the failure reason. A RESULT_OK from enrollment
 * is passed back so the landing screen closes too.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinorio.android.ui.InfoDialogFragment;
import com.brinorio.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    public static final Logger log = Logger.get("LoginActivity");

    /**
     * Server of the chosen environment. It is sent to the service and later built into the
     * enrollment link, and it stays "" until an environment is chosen.
     */
    private String selectedServer = "";

    /**
     * The app's "name" attribute, forwarded to the service with each request.
     */
    private String appName = "";

    /**
     * Set while a progress dialog is shown and cleared when it is dismissed. onSaveInstanceState
     * uses it to record whether a dialog should be restored.
     */
    private Dialog progressDialog;
    private CustomBrandedConfiguration configuration;
    /**
     * The intent action that separates sign-up from log-in. Almost every method branches on it.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Bundle extras = getIntent().getExtras();
            // All set-up, including the receiver registration, happens only when extras are
            // present.
            if (extras != null) {
                configuration = new CustomBrandedConfiguration(extras.getString("selectedAppJSON"));
                action = getIntent().getAction();

                // We use this for distinguishing between Sign Ups and Log Ins.
                // if we are in sign up then only the e-mail field needs to be displayed
                if (action.equals("com.brinorio.android.LoginActivity.SignUp")) {
                    // Removing the password field
                    findViewById(R.id.password).setVisibility(View.GONE);
                }

                ArrayList<String> environmentNames = new ArrayList<String>();

                // Only environments flagged "selected" contribute a label, so the spinner lists
                // them in configuration order.
                for (int i = 0; i < configuration.getEnvironmentSize(); i++) {
                    JSONObject env = configuration.getEnvironmentByIndex(i);
                    if (CustomBrandedConfiguration.getBooleanAttributeFromObject("selected", env)) {
                        environmentNames.add(CustomBrandedConfiguration.getStringAttributeFromObject("label", env));
                    }
                }
                appName = configuration.getStringAttribute("name");
                Spinner spinner = (Spinner) findViewById(R.id.spinner);
                // There is only one server -> use that
                if (environmentNames.size() == 1) {
                    // With exactly one selected environment no choice is needed. With none, the
                    // other branch shows an empty spinner and selectedServer stays "".
                    spinner.setVisibility(View.GONE);
                    selectedServer = CustomBrandedConfiguration.getStringAttributeFromObject("server", configuration.getFirstSelectedEnvironment());
                } else {  // There are  multiple servers -> use a dropdown for choosing between them
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                            R.layout.spinner_item, environmentNames);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                                   int position, long id) {
                            try {
                                // The spinner lists only the selected environments.
                                JSONObject selectedEnv = configuration.getSelectedEnvironmentByIndex(position);
                                selectedServer = selectedEnv.getString("server");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parentView) {

                        }
                    });
                }

                Button actionButton = (Button) findViewById(R.id.action_button);
                if (action.equals("com.brinorio.android.LoginActivity.SignUp"))
                {
                    actionButton.setText(R.string.action_sign_up);
                } else
                {
                    actionButton.setText(R.string.action_log_in);
                }
                actionButton.setBackgroundColor(getResources().getColor(R.color.primary_blue));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // On invalid input validateInput has already shown its dialog, so nothing
                        // is sent.
                        boolean valid = validateInput();
                        // no point in doing anything if the input is invalid
                        if (valid)
                        {
                            // Now do the sign up or log in
                            final TextView email = (TextView) findViewById(R.id.email);
                            final TextView password = (TextView) findViewById(R.id.password);

                            Intent configService = new Intent(getApplicationContext(), ConfigurationService.class);
                            // A sign-up sends only the email, while a log-in also sends the
                            // password.
                            if (action.equals("com.brinorio.android.LoginActivity.SignUp")) {
                                configService.setAction("com.brinorio.android.ConfigurationService.SIGN_UP");
                            } else {
                                configService.setAction("com.brinorio.android.ConfigurationService.LOG_IN");
                                configService.putExtra("password", password.getText().toString());
                            }
                            configService.putExtra("bundleId", DeviceData.getPackageName(getApplicationContext()));
                            configService.putExtra("server", selectedServer);
                            configService.putExtra("appName", appName);
                            configService.putExtra("emailAddress", email.getText().toString().toLowerCase().trim());
                            // The dialog is shown before the service starts, and the receiver
                            // closes it when the service replies.
                            showProgressDialog();
                            startService(configService);
                        }
                    }
                });

                String title = "";
                if (action.equals("com.brinorio.android.LoginActivity.SignUp")) {
                    title = getString(R.string.action_sign_up);
                } else if (action.equals("com.brinorio.android.LoginActivity.LogIn")) {
                    title = getString(R.string.action_log_in);
                }

                TextView titleTV = (TextView) findViewById(R.id.page_title);
                titleTV.setText(title);
                
                ImageView logo = (ImageView) findViewById(R.id.imageView);
                logo.setImageResource(R.drawable.journeyapps_logo);

                if (action.equals("com.brinorio.android.LoginActivity.LogIn")) {
                    EditText password = (EditText) findViewById(R.id.password);
                    // Only log-in masks the password, since sign-up removes that field entirely.
                    password.setTransformationMethod(new PasswordTransformationMethod());
                }
                if (!action.equals("com.brinorio.android.LoginActivity.LogIn")) {
                    findViewById(R.id.forgot_password).setVisibility( View.GONE );
                }
                Button forgotButton = (Button) findViewById(R.id.forgot_password);
                // This configuration check runs last, so it alone decides whether the
                // forgot-password button is finally visible.
                if (configuration.showPasswordResetButton()) {
                    findViewById(R.id.forgot_password).setVisibility( View.VISIBLE );
                } else {
                    findViewById(R.id.forgot_password).setVisibility( View.GONE );
                }
                forgotButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                        i.putExtra("appJSON" , configuration.getAppJSON());
                        // Request code 2 marks the forgot-password screen, whose results
                        // onActivityResult ignores.
                        startActivityForResult(i, 2);
                    }
                });

                extractAndLoadLogo();

                // Registered until onDestroy, so a reply that comes while this screen is paused
                // still closes the progress dialog.
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("SignUpService"));

                if (savedInstanceState != null) {
                    // Only the progress dialog is restored. The service request itself is not sent
                    // again.
                    int state = savedInstanceState.getInt(STATE);
                    if (state == STATE_PROGRESS_DIALOG) {
                        showProgressDialog();
                    }
                }
            }

        }

    boolean isValidEmailAddress(String address) {

        Pattern pattern = Pattern.compile("^.+@.+\\..+$");
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    private boolean validateInput() {

        boolean result = false;
        boolean emailEntered = false;
        boolean passwordEntered = false;
        boolean entered = false;
        boolean validEmail = false;
        TextView emailTV = (TextView) findViewById(R.id.email);
        TextView passwordTV = (TextView) findViewById(R.id.password);
        String email = emailTV.getText().toString();
        String password = passwordTV.getText().toString();

        // An empty field counts as not entered. Whitespace alone counts as entered.
        if (!email.equals("") && email != null) {
            emailEntered = true;
        }
        if (!password.equals("") && password != null) {
            passwordEntered = true;
        }

        // Sign-up needs only an email, and log-in needs both fields. Any other action leaves
        // entered false, which shows the invalid-input dialog.
        if (action.equals("com.brinorio.android.LoginActivity.SignUp")) {
            entered = emailEntered;
        } else if (action.equals("com.brinorio.android.LoginActivity.LogIn")) {
            if (emailEntered == true && passwordEntered == true) {
                entered = true;
            } else {
                entered = false;
            }
        }
        if (!entered) {
            showInvalidInputDialog();
        } else {
            // The format check runs only once the required fields are present, so at most one
            // dialog is shown per click.
            validEmail = isValidEmailAddress(email);
            if (!validEmail) {
                showInvalidEmailDialog();
            } else {
                result = true;
            }
        }
        return result;
    }

    private void extractAndLoadLogo() {
        ImageView logo = (ImageView) findViewById(R.id.imageView);
        // Loads the configured logo into the image view, replacing the default image set in
        // onCreate.
        configuration.getLogo(logo, this);
    }



    private void showProgressDialog() {
        String heading = "";
        String text = "";
        if (action.equals("com.brinorio.android.LoginActivity.SignUp")) {
            heading = getString(R.string.heading_sign_up);
            text = getString(R.string.signing_up);
        } else if (action.equals("com.brinorio.android.LoginActivity.LogIn")) {
            heading = getString(R.string.heading_log_in);
            text = getString(R.string.logging_in);
        }
        // The last argument makes the dialog non-cancelable, so it closes only through
        // dismissProgressDialog.
        progressDialog = ProgressDialog.show(this, heading, text,
                false, false);
    }

    private void dismissProgressDialog() {
        // The null check lets the receiver and onDestroy both call this without dismissing twice.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply closes the dialog first, whether the call succeeded or failed.
            dismissProgressDialog();
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                String key = intent.getStringExtra("message");
                // On success the message carries the enrollment key. The server plus "/mobile/" is
                // URL-encoded, so a server "a/b" becomes "a%2Fb%2Fmobile%2F".
                String url = "https://enroll.example/enroll?k=" + key + "&t=j&u=" + URLEncoder.encode(selectedServer + "/mobile/");
                // The enrollment key is left out of the log
                log.info("Enrollment server = " + selectedServer);
                Intent i = new Intent(getApplicationContext(), EnrollActivity.class);
                i.putExtra("signUpBarcode", url);
                // Request code 1 makes a RESULT_OK from enrollment finish this screen in
                // onActivityResult.
                startActivityForResult(i, 1);
            } else {
                String reason = intent.getStringExtra("message");
                // On failure the message is the reason, shown under a title matching the action.
                showCallFailedDialog(reason);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Closes the dialog before its window goes away with the activity.
        dismissProgressDialog();
    }

    private void showCallFailedDialog(String reason) {
        String title = "";
        if (action.equals("com.brinorio.android.LoginActivity.SignUp")) {
            title = getString(R.string.sign_up_failed);
        } else if (action.equals("com.brinorio.android.LoginActivity.LogIn")) {
            title = getString(R.string.log_in_failed);
        }

        InfoDialogFragment fragment = InfoDialogFragment.create(title, reason);
        // When the action matches neither value, the title stays "".
        fragment.showDialog(this, null);
    }

    private void showInvalidInputDialog() {
        String title = getString(R.string.invalid_input_heading);
        String reason = getString(R.string.invalid_input_message);
        InfoDialogFragment fragment = InfoDialogFragment.create(title, reason);
        fragment.showDialog(this, null);
    }

    private void showInvalidEmailDialog() {
        String title = getString(R.string.invalid_input_heading);
        String reason = getString(R.string.invalid_email_address_error);
        InfoDialogFragment fragment = InfoDialogFragment.create(title, reason);
        fragment.showDialog(this, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        TextView emailTV = (TextView) findViewById(R.id.email);
        TextView passwordTV = (TextView) findViewById(R.id.password);
        outstate.putString(SAVED_EMAIL, emailTV.getText().toString());
        outstate.putString(SAVED_PASSWORD, passwordTV.getText().toString());
        // STATE lets onCreate show the dialog again after the activity is recreated.
        if (progressDialog != null) {
            outstate.putInt(STATE, STATE_PROGRESS_DIALOG);
        } else {
            outstate.putInt(STATE, STATE_NORMAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enrollment result with RESULT_OK ends this screen and passes RESULT_OK back to
        // the landing screen.
        if (requestCode != 2) { // Results from forgot password do not finish this activity
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }


    /**
     * Bundle keys and values used by onSaveInstanceState and onCreate. STATE holds either
     * STATE_PROGRESS_DIALOG or STATE_NORMAL.
     */
    public static final String SAVED_EMAIL = "com.brinorio.LoginActivity.EMAIL";
    public static final String SAVED_PASSWORD = "com.brinorio.LoginActivity.PASSWORD";
    public static final int STATE_PROGRESS_DIALOG = 1;
    public static final int STATE_NORMAL = 0;
    public static final String STATE = "com.brinorio.LoginActivity.STATE";
}
