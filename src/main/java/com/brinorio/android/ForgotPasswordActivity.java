/*
 * Collects an email address and sends a reset-password request to ConfigurationService for the
 * server of the chosen environment, then waits on a local broadcast for the outcome. onCreate
 * reads the branded app configuration from the "appJSON" extra and keeps its name. It fixes the
 * server when exactly one environment is selected, or otherwise lets a spinner set it, and
 * registers the receiver. callResetPassword validates the address, starts the service and shows a
 * blocking progress dialog. The receiver closes that dialog; on "Success" it shows a toast and
 * finishes with RESULT_OK, and otherwise it shows the returned message in an info dialog.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brinorio.android.ui.InfoDialogFragment;
import com.brinorio.log.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// ForgotPasswordActivity implements the activity used to make a request to reset the password through the service
public class ForgotPasswordActivity extends AppCompatActivity {

    public static final Logger log = Logger.get("ForgotPasswordActivity");
    /**
     * Kept so the broadcast receiver can show its toast and set the result on this activity.
     */
    private Activity activity;
    private Dialog progressDialog;
    private String appName = "";
    /**
     * Sent as the "server" extra; set either by the single-environment branch or by the spinner.
     * With no selected environments, the spinner branch runs on an empty list and the value stays
     * empty.
     */
    private String selectedServer = "";
    private CustomBrandedConfiguration configuration = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Expects the app configuration JSON to be passed to the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        if(  bundle != null){
            configuration = new CustomBrandedConfiguration(bundle.getString("appJSON"));

            ArrayList<String> environmentNames = new ArrayList<>();
            // Labels are collected in configuration order, skipping unselected entries; for
            // example, A (selected), B (not selected), C (selected) gives [A, C].
            for (int i = 0; i < configuration.getEnvironmentSize(); i++){
                JSONObject env = configuration.getEnvironmentByIndex(i);
                if (CustomBrandedConfiguration.getBooleanAttributeFromObject("selected", env)) {
                    environmentNames.add (CustomBrandedConfiguration.getStringAttributeFromObject("label", env));
                }
            }
            appName = configuration.getStringAttribute ("name");

            // only show spinner if there is more than 1 selected environment
            if (environmentNames.size() == 1) {
                Spinner spinner = findViewById(R.id.spinner);
                spinner.setVisibility(View.GONE);

                // With exactly one selected environment there is no choice to make, so its server
                // is used directly.
                selectedServer = CustomBrandedConfiguration.getStringAttributeFromObject("server", configuration.getFirstSelectedEnvironment());
            }
            else {
                showSpinnerForEnvironmentSelect(environmentNames);
            }
        }


        final TextView title = findViewById(R.id.page_title);
        title.setText(R.string.forgot_password_heading);
        title.setVisibility(View.VISIBLE);

        final TextView message = (TextView) findViewById(R.id.message);

        message.setText(R.string.forgot_password_message);

        Button forgotButton =  findViewById(R.id.submit_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callResetPassword();
            }
        });

        // The reset service answers with a "ResetService" broadcast carrying a "message" extra.
        // Registered until onDestroy, so a reply that comes while this screen is paused still
        // closes the progress dialog.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("ResetService")); // Register the receiver of the events from the reset service

        ImageView logoView = findViewById(R.id.imageView);
        configuration.getLogo(logoView, this);
    }

    private void showSpinnerForEnvironmentSelect(ArrayList<String> environmentNames){
        // Let the user choose between the selected environments
        Spinner spinner = findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, environmentNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // A Spinner reports its initial selection through onItemSelected once laid out, so
        // selectedServer gets a value even if the user never opens it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The spinner lists only the selected environments.
                selectedServer = CustomBrandedConfiguration.getStringAttributeFromObject("server", configuration.getSelectedEnvironmentByIndex(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    private void callResetPassword(){
        //Called when the submit form button is pressed.
        TextView email = findViewById(R.id.email);
        if (!isValidEmailAddress(email.getText().toString())) {
            String title = getString(R.string.invalid_input_heading);
            String reason = "Invalid email address entered.";
            InfoDialogFragment.create(title, reason).showDialog(this, null);
        }
        else {
            Intent configService = new Intent(getApplicationContext(), ConfigurationService.class);
            // The action tells ConfigurationService which request to perform; the extras below
            // carry its inputs.
            configService.setAction("com.brinorio.android.ConfigurationService.RESET_PASSWORD");  // Set the Action
            configService.putExtra("bundleId", DeviceData.getPackageName(this));    // pass in the bundleID of the app
            configService.putExtra("server", selectedServer);    // pass in the selected server
            configService.putExtra("appName", appName);    // pass in the app name
            configService.putExtra("emailAddress", email.getText().toString().toLowerCase().trim());    // pass in the email address
            startService(configService);
            showProgressDialog();
        }

    }

    private void showProgressDialog() {
        // Not cancelable, so it stays up until the receiver's reply dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.reset_password_heading),
                getString(R.string.reset_password_message), false, false);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Only the exact text "Success" counts as success; any other message is shown to the
            // user as-is.
            boolean success = message.equals("Success");
            dismissProgressDialog();
            if (success)
            {
                Toast.makeText(activity, getString(R.string.reset_request_successful_message), Toast.LENGTH_SHORT).show();

            }
            else
            {
                showResultDialog(message);
            }
            if(success) { // return to previous window
                // On success the caller gets RESULT_OK and the screen closes after the toast.
                activity.setResult(RESULT_OK);
                finish();
            }
        }
    };

    boolean isValidEmailAddress(String email) {
        // The pattern is compiled anew on each call.
        Pattern emailPattern = Pattern.compile("^.+@.+\\..+$");
        Matcher emailMatcher = emailPattern.matcher(email);
        return emailMatcher.matches();
    }

    private void showResultDialog(String message) {
        String title = getString(R.string.reset_password_heading);
        InfoDialogFragment resultDialog = InfoDialogFragment.create(title, message);
        resultDialog.showDialog(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops getting service replies
        // once the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

}
