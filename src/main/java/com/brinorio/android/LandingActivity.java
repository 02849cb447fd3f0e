/*
 * Asks ConfigurationService for this app's configuration and turns its reply into either a
 * sign-up/log-in choice or an early exit. onCreate starts the service and registers the local
 * "config" receiver. A null reply either ends the screen or shows retry controls. A reply with an
 * "apps" array is routed by its size: with no apps the screen leaves, one app is used directly,
 * and several are offered in a spinner. The chosen app is kept in configuration, which
 * showSignUpLoginButtons and both button handlers read. LoginActivity is started for the chosen
 * action, and a RESULT_OK from it is passed back and finishes this screen.
 */
package com.brinorio.android;

import android.app.Activity;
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

import com.brinorio.log.Logger;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity which manages the sign up and log in landing pages and buttons.
 */
public class LandingActivity extends AppCompatActivity {

    public static final Logger log = Logger.get("LandingActivity");

    /**
     * Holds the "apps" array from the last configuration. Spinner position i is index i here, so
     * both must come from the same reply.
     */
    private JSONArray appArr;

    /**
     * Kept so the retry listener can start the service from this activity rather than from the
     * listener object.
     */
    private Activity activity;

    /**
     * The app picked directly or through the spinner. Both button handlers read its JSON, so the
     * buttons stay hidden until it is set.
     */
    private CustomBrandedConfiguration configuration;

    /**
     * Set once the "apps" array has been read. Until then the spinner listener ignores selections,
     * since appArr may still be null.
     */
    private boolean startedUp = false;

    // Receives the configuration loaded by the ConfigurationService
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "config" extra means the service failed. The fallBackToTraditional flag
            // then chooses between leaving this screen and offering a retry.
            String configString = intent.getStringExtra("config");
            if (configString == null) {
                    // There was a problem
                boolean fallBackToTraditional = intent.getBooleanExtra("fallBackToTraditional", false);
                if (fallBackToTraditional) {
                    noConfig();
                } else {
                    // Swaps the loading indicators for the retry controls. The retry button
                    // reverses this swap and asks the service again.
                    findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.retry_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                }
            } else {
                try {
                    // Sign-ups are switched on as soon as a configuration string arrives. Each
                    // later path that ends in noConfig switches them back off.
                    Env.getSettings(LandingActivity.this).setUseSignUps( true);
                    JSONObject configJson = new JSONObject(configString);
                    appArr = configJson.getJSONArray("apps");
                    TextView loadingText = (TextView) findViewById(R.id.loading);
                    // We are loading up fine!
                    startedUp = true;
                    // The app count picks the screen. For example, 0 apps leaves, 1 app skips the
                    // picker, and 3 apps show a spinner with 3 labels.
                    if (appArr.length() == 0) {
                        noConfig();
                    } else if (appArr.length() == 1) {
                        // With a single app no spinner is shown, so index 0 is the only possible
                        // choice.
                        configuration = new CustomBrandedConfiguration(appArr.getJSONObject(0));
                        showSignUpLoginButtons();
                    } else {
                        ///Dismiss the big progress bar, and display the app picker
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                        loadingText.setText(getString(R.string.landing_select_app));
                        ArrayList<String> appOptions = new ArrayList<String>();
                        // Several apps are available, so we let the user pick one by displaying a spinner
                        for (int i = 0; i < appArr.length(); i++) {
                            // Labels are added in array order, so spinner position i is appArr
                            // index i. An app without "label" throws here, and the screen leaves
                            // as without a configuration.
                            appOptions.add( appArr.getJSONObject(i).getString("label"));
                        }
                        Spinner spinner = (Spinner) findViewById(R.id.spinner);
                        spinner.setVisibility(View.VISIBLE);
                        // After an item is selected, the listener set in onCreate builds the
                        // configuration from the same index and reveals the buttons.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                R.layout.spinner_item, appOptions);
                        spinner.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    // A configuration that cannot be read is no configuration: this leaves, with
                    // sign-ups off again.
                    e.printStackTrace();
                    noConfig();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing);

        activity=this;

        final TextView title = (TextView) findViewById(R.id.page_title);
        title.setText(getString(R.string.welcome_to_app, getString(R.string.app_name)));
        title.setVisibility(View.VISIBLE);

        TextView questionText = (TextView) findViewById(R.id.question);
        questionText.setText(getString(R.string.sign_up_log_in_question));
        questionText.setVisibility(View.GONE);

        TextView loadingText = (TextView) findViewById(R.id.loading);
        loadingText.setText(getString(R.string.loading));

        // The package name identifies this app to the service. Its answer arrives later as the
        // "config" broadcast handled by broadcastReceiver.
        Intent configService = new Intent(this, ConfigurationService.class);
        configService.putExtra("bundleId", DeviceData.getPackageName(this));
        configService.setAction("com.brinorio.android.ConfigurationService.CONFIG");
        startService(configService);

        // Stays registered until onDestroy, so the replies to both the first request and any retry
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("config"));

        // Set observers for the buttons on the landing screen
        Button signUpButton = (Button) findViewById(R.id.sign_up_button);
        // Both buttons start hidden, because their handlers dereference configuration, which is
        // null until an app is chosen.
        signUpButton.setVisibility(View.GONE);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("selectedAppJSON", configuration.getAppJSON());
                intent.setAction("com.brinorio.android.LoginActivity.SignUp");
                // Both buttons use request code 1. onActivityResult ignores the code and reacts
                // only to RESULT_OK.
                startActivityForResult(intent, 1);
            }
        });

        Button loginButton = (Button) findViewById(R.id.log_in_button);
        loginButton.setVisibility(View.GONE);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("selectedAppJSON", configuration.getAppJSON());
                intent.setAction("com.brinorio.android.LoginActivity.LogIn");
                startActivityForResult(intent, 1);
            }
        });

        Button retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restores the loading state before sending the same request again. The receiver
                // then handles the new reply exactly like the first one.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.retry_button).setVisibility(View.GONE);
                findViewById(R.id.retry_text).setVisibility(View.GONE);
                Intent configService = new Intent(activity, ConfigurationService.class);
                configService.putExtra("bundleId", DeviceData.getPackageName(getApplicationContext()));
                configService.setAction("com.brinorio.android.ConfigurationService.CONFIG");
                activity.startService(configService);
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                {
                    // Guards against selections reported before any configuration has arrived,
                    // when appArr is still null.
                    if (!startedUp) {
                        return;
                    }
                    try {
                        // The position indexes appArr directly. A malformed entry is only logged,
                        // and the previous configuration and buttons stay as they were.
                        configuration = new CustomBrandedConfiguration( appArr.getJSONObject(position) );
                        showSignUpLoginButtons();
                    } catch (JSONException e) {
                        log.error(e);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        findViewById(R.id.imageView).setVisibility(View.GONE);
        findViewById(R.id.retry_text).setVisibility( View.GONE );
        ( (TextView) findViewById(R.id.retry_text)).setText( getString( R.string.config_network_error ) );

    }

    /**
     * Requires configuration to be set. With a logo, the buttons and question appear only once
     * the logo has loaded or failed to; a failed logo stays hidden.
     */
    private void showSignUpLoginButtons() {
        // The question matches the buttons of the app picked last.
        TextView questionText = (TextView) findViewById(R.id.question);
        // An app that hides sign-up gets the log-in-only question, so the text matches the buttons
        // shown below.
        if (!configuration.showSignUpButton()) {
            questionText.setText(getString(R.string.only_log_in_question));
        } else {
            questionText.setText(getString(R.string.sign_up_log_in_question));
        }

        ImageView logo = (ImageView) findViewById(R.id.imageView);
        // With a logo, everything is revealed from the image callback, so the buttons never appear
        // before the logo has either loaded or failed.
        if (configuration.hasLogo())
        {
            configuration.getLogoWithCallback(logo,this, new Callback() {
                @Override
                public void onSuccess() {
                    findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.loading).setVisibility(View.GONE);

                    if (configuration.showSignUpButton()) {
                        findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.sign_up_button).setVisibility(View.GONE);
                    }

                    findViewById(R.id.log_in_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.question).setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    // A failed logo still reveals the buttons through onSuccess, then hides the
                    // image view that onSuccess just made visible.
                    onSuccess();
                    findViewById(R.id.imageView).setVisibility(View.GONE);
                }
            });
        } else
        {
            // Without a logo the same controls are revealed at once, mirroring onSuccess without
            // touching the image.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.loading).setVisibility(View.GONE);

            if (configuration.showSignUpButton()) {
                findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.sign_up_button).setVisibility(View.GONE);
            }

            findViewById(R.id.log_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.question).setVisibility(View.VISIBLE);
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Otherwise a late reply could reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login or sign-up closes this screen with RESULT_OK too. Any other result
        // leaves the user here to choose again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    /**
     * Used whenever no usable configuration exists. Sign-ups are turned off and the caller gets
     * result code 3 instead of RESULT_OK.
     */
    void noConfig() {
        Env.getSettings(this).setUseSignUps( false);
        setResult(3);
        // This prevents the 'return' from skipping back to here!
        finish();
    }

}
