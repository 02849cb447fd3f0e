/*
 * Runs remote configuration and account requests off the main thread and reports each outcome as a
 * local broadcast. onHandleIntent picks one of four actions by the Intent's action string and
 * reads that action's inputs from extras. The configuration action fetches a JSON file named after
 * the bundle id and broadcasts its text under "config". Sign-up, log-in and password reset each
 * POST a JSON body built here to a path on the given server. postToServerWithJson returns the
 * status and body as two strings, and handleResponse turns them into a success flag and a message
 * that it broadcasts.
 */
package com.brinorio.android;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brinorio.log.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationService extends IntentService {
	public static final Logger log = Logger.get("ConfigurationService");

	/**
	 * Broadcasts "config" in three cases: a failed call sends a null config, a status of 400 or
	 * more sends a null config with fallBackToTraditional set to true, and any lower status sends
	 * the response body text.
	 */
	private void getConfiguration(String bundleId) throws IOException {
		// The configuration host is a setting, so runs and tests can point it at this machine.
		String url = System.getProperty("brinorio.configuration.url", "https://app-config.example/")+bundleId+".json";
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder()
				.url(url)
				.build();

		Intent intent = new Intent("config");
		String config = null;

		Response response;

		try {
			response = client.newCall(request).execute();
		} catch (IOException e) {
			log.error(e);
			intent.putExtra("config", config);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			return;
		}

		if (response.code() < HttpURLConnection.HTTP_BAD_REQUEST) {
			config = response.body().string();
		} else {
			intent.putExtra("fallBackToTraditional", true);
		}
		intent.putExtra("config", config);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Body for both sign-up and password reset: bundle id, app name and email address.
	 */
	private JSONObject buildSignUpRequest(String bundleId, String appName, String emailAddress) throws JSONException {
		JSONObject toReturn = new JSONObject();
		toReturn.put("bundle_id", bundleId);
		toReturn.put("app_name", appName);
		toReturn.put("email_address", emailAddress);
		return toReturn;
	}

	/**
	 * The log-in body adds the password to the three sign-up fields.
	 */
	private JSONObject buildLoginRequest(String bundleId, String appName, String emailAddress, String password) throws JSONException {
		JSONObject toReturn = new JSONObject();
		toReturn.put("bundle_id", bundleId);
		toReturn.put("app_name", appName);
		toReturn.put("email_address", emailAddress);
		toReturn.put("password", password);
		return toReturn;
	}

	/**
	 * Returns a two-element array holding the HTTP status as a string, then the body text. The
	 * five-second limit set here covers connecting only.
	 */
	private String[] postToServerWithJson(String url, JSONObject jsonObj) {
		OkHttpClient client = new OkHttpClient();
		MediaType JSON = MediaType.parse("application/json");

		String dataString = jsonObj.toString();
		client.setConnectTimeout(5, TimeUnit.SECONDS);

		RequestBody body = RequestBody.create(JSON, dataString);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		String[] toReturn = new String[2];
		try {
			Response response = client.newCall(request).execute();
			toReturn[0] = String.valueOf(response.code());
			toReturn[1] = response.body().string();
		}catch (IOException e){
			// Code 9 marks a network failure
			toReturn[0] = String.valueOf(9);
			toReturn[1] = "";
		}

		return toReturn;
	}

	/**
	 * Below 400, reads the "message" field; otherwise reads "error". A body that is not a JSON
	 * object with that field is a failure too.
	 */
	private void handleResponse(String[] response, String intentFilter) throws JSONException {
		// HTTP statuses have three digits, so 9 can only come from the catch in
		// postToServerWithJson.
		int responseCode = Integer.parseInt(response[0]);
		boolean success;
		String message;
		if (responseCode == 9){
			success = false;
			message = "There is a network error.";
		} else {
			String responseString = response[1];
			try {
				JSONObject resp = new JSONObject(responseString);
				// For example, a 201 with body {"message":"Check your email"} broadcasts success
				// true with that text, and a 422 with {"error":"Taken"} broadcasts success false
				// with "Taken".
				if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					success = true;
					message = resp.getString("message");
				} else {
					success = false;
					message = resp.getString("error");
				}
			} catch (JSONException e) {
				log.error(e);
				success = false;
				message = "The server's answer could not be read.";
			}
		}
		// Receivers register for the filter name passed in; sign-up and log-in results both arrive
		// under "SignUpService", and reset results under "ResetService".
		Intent intent = new Intent(intentFilter);
		intent.putExtra("success", success);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void doLogin(String bundleId, String appName, String emailAddress, String password, String server) throws JSONException {
		String url = server + "/mobile/login.json";
		JSONObject data = buildLoginRequest(bundleId, appName, emailAddress, password);
		String[] response = postToServerWithJson(url, data);
		handleResponse(response, "SignUpService");
	}

	private void doResetPassword(String bundleId, String appName, String emailAddress, String server) throws JSONException {
		String url = server + "/mobile/request_reset.json";
		JSONObject data = buildSignUpRequest(bundleId, appName, emailAddress);
		String[] response = postToServerWithJson(url, data);
		handleResponse(response, "ResetService");
	}

	private void doSignUp(String bundleId, String appName, String emailAddress, String server) throws JSONException {
		String url = server + "/mobile/sign_up.json";
		JSONObject data = buildSignUpRequest(bundleId, appName, emailAddress);
		String[] response = postToServerWithJson(url, data);
		handleResponse(response, "SignUpService");
	}

	public ConfigurationService() {
		super("ConfigurationService");
	}

	/**
	 * IntentService calls this on its worker thread, one Intent at a time, so the blocking network
	 * calls below stay off the UI thread. An unrecognised action does nothing, and each branch
	 * logs JSON errors instead of reporting them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			if (action.equals("com.brinorio.android.ConfigurationService.CONFIG")) {
				final String bundleId = intent.getStringExtra("bundleId");
				try {
					// A failed call is already broadcast inside getConfiguration, so an
					// IOException caught here comes from reading the response body.
					getConfiguration(bundleId);
				} catch (IOException e) {
					log.error(e);
				}
				return;
			}
			if (action.equals("com.brinorio.android.ConfigurationService.SIGN_UP")) {
				final String bundleId = intent.getStringExtra("bundleId");
				final String appName = intent.getStringExtra("appName");
				final String emailAddress = intent.getStringExtra("emailAddress");
				// server is the base URL; doSignUp appends the request path to it.
				final String server = intent.getStringExtra("server");
				try {
					doSignUp(bundleId, appName, emailAddress, server);
				} catch (JSONException e) {
					log.error(e);
				}
				return;
			}
			if (action.equals("com.brinorio.android.ConfigurationService.LOG_IN")) {
				final String bundleId = intent.getStringExtra("bundleId");
				final String appName = intent.getStringExtra("appName");
				final String emailAddress = intent.getStringExtra("emailAddress");
				final String password = intent.getStringExtra("password");
				final String server = intent.getStringExtra("server");
				try {
					doLogin(bundleId, appName, emailAddress, password, server);
				} catch (JSONException e) {
					log.error(e);
				}
				return;
			}
			if (action.equals("com.brinorio.android.ConfigurationService.RESET_PASSWORD")) {
				final String bundleId = intent.getStringExtra("bundleId");
				final String appName = intent.getStringExtra("appName");
				final String emailAddress = intent.getStringExtra("emailAddress");
				final String server = intent.getStringExtra("server");
				try {
					doResetPassword(bundleId, appName, emailAddress, server);
				} catch (JSONException e) {
					log.error(e);
				}
				return;
			}
		}
	}
}
