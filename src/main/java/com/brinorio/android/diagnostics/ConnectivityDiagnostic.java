/*
 * Works out why the device cannot reach the app's server, narrowing the cause step by step and
 * returning one code in the 100 range. run first checks mobile data and the active network, then
 * calls testSync, which makes a sync call through Env.getRemote and compares the server's clock
 * with the device's in checkTime. The type of exception thrown decides the code. On a plain
 * IOException, run probes an outside URL with testHttp to tell a server outage from a dead
 * network. getErrorDescription maps the code back to a localized message.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brinorio.Message;
import com.brinorio.TimeFormat;
import com.brinorio.UserError;
import com.brinorio.android.DeviceData;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteException;
import com.brinorio.remote.RemoteService;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectivityDiagnostic extends Diagnostic {

    public static final Logger log = Logger.get("ConnectivityDiagnostic");

    /**
     * run chooses these codes and getErrorDescription reads them back, so the two must stay in
     * step; a code the switch does not match shows the generic unknown-error text.
     */
    private static final int SUCCESS = 100;
    private static final int ERROR_MOBILE_DATA_DISABLED = 101;
    private static final int ERROR_NETWORK_NOT_AVAILABLE = 102;
    private static final int ERROR_NETWORK_DOWN = 104;
    private static final int ERROR_EMBARK_DOWN = 105;
    private static final int ERROR_EMBARK_ERROR = 106;
    private static final int ERROR_AUTHENTICATION_FAILED = 107;
    private static final int ERROR_NETWORK_TIME_INCORRECT = 108;
    private static final int ERROR_NETWORK_SSL_ERROR = 109;
    private static final int ERROR_UNKNOWN = 110;

    // An outside address that answers while the network works; a setting, so runs and tests can
    // point it at this machine.
    private static final String GOOGLE_URL = System.getProperty("brinorio.connectivity.url", "https://www.google.com");

    // Allowed difference between device and server clock, in minutes
    private static final long MAX_DIFF_MINS = 10L;
    // Beyond this difference (in minutes) the date itself is considered wrong
    private static final long ONE_DAY_MINS = 1440L;

    public ConnectivityDiagnostic() {
        super("ConnectivityDiagnostic");
    }

    @Override
    public DiagnosticsResult run() {
        DiagnosticsResult result;

        publishProgress(R.string.diagnostics_network_testing_configuration);

        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and run reports that
        // case as not available.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // The mobile-data check runs first, so with mobile data off the result is
        // ERROR_MOBILE_DATA_DISABLED even when another network is up.
        if (!isMobileDataEnabled(cm)) {
            result = new DiagnosticsResult(this, ERROR_MOBILE_DATA_DISABLED);
        } else if (netInfo == null || !netInfo.isAvailable()) {
            result = new DiagnosticsResult(this, ERROR_NETWORK_NOT_AVAILABLE);
        } else {
            publishProgress(R.string.diagnostics_network_connecting_to_embark);
            // Catch order matters. SSLException is an IOException, so it must come before the
            // IOException catch to be reported as an SSL error rather than sent to the outside-URL
            // probe. A missing remote service arrives as an HttpException with code 401 and ends
            // as ERROR_AUTHENTICATION_FAILED.
            try {
                // Run a sync request against the server and verify the device clock
                testSync();
                result = new DiagnosticsResult(this, SUCCESS);
            } catch (RemoteException e) {
                log.warn("Error on Embark", e);
                result = new DiagnosticsResult(this, ERROR_EMBARK_ERROR, e);
            } catch (SSLException e) {
                log.warn("Error connecting to Embark", e);
                String dateString = TimeFormat.getFullDate(TimeFormat.now());
                result = new DiagnosticsResult(this, ERROR_NETWORK_SSL_ERROR,
                        e, dateString);
            } catch (HttpException e) {
                log.warn("Error connecting to Embark", e);
                // Only a 401 counts as an authentication failure; any other HTTP status from the
                // server gives ERROR_EMBARK_ERROR.
                if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result = new DiagnosticsResult(this,
                            ERROR_AUTHENTICATION_FAILED, e);
                } else {
                    result = new DiagnosticsResult(this, ERROR_EMBARK_ERROR,
                            e);
                }
            } catch (IOException e) {
                log.warn("Error connecting to Embark", e);
                // The server could not be reached, so the outside URL is tried. If it answers with
                // 200, the network works and the server is blamed with ERROR_EMBARK_DOWN, keeping
                // the original exception. An SSL failure there becomes an SSL error, and any other
                // IOException means the network is down.
                try {
                    publishProgress(R.string.diagnostics_network_connecting_to_internet);
                    testHttp(GOOGLE_URL, true);
                    result = new DiagnosticsResult(this, ERROR_EMBARK_DOWN, e);
                } catch (SSLException s) {
                    log.warn("Error connecting to Google", s);
                    result = new DiagnosticsResult(this, ERROR_NETWORK_SSL_ERROR, s,
                            TimeFormat.getFullDate(TimeFormat.now()));
                } catch (IOException e1) {
                    log.warn("Error connecting to Google", e1);
                    result = new DiagnosticsResult(this, ERROR_NETWORK_DOWN, e1);
                }
            } catch (UserError e) {
                // The wrong-date and wrong-time errors from checkTime both land here and map to
                // the same code; the device's current date and time are attached to the result.
                log.warn("DateTime error", e);
                String dateTimeString = TimeFormat.getFullDateTime(TimeFormat
                        .now());
                result = new DiagnosticsResult(this,
                        ERROR_NETWORK_TIME_INCORRECT, e, dateTimeString);
            } catch (Exception e) {
                // Any other exception becomes ERROR_UNKNOWN without being logged.
                result = new DiagnosticsResult(this, ERROR_UNKNOWN, e);
            }
        }

        return result;
    }

    @Override
    public String getErrorDescription(Context context, int errorCode,
            Object... args) {
        String errMsg;

        switch (errorCode) {
        case ERROR_NETWORK_NOT_AVAILABLE:
            errMsg = context
                    .getString(R.string.diagnostics_network_not_available);
            break;
        case ERROR_EMBARK_DOWN:
            errMsg = context
                    .getString(R.string.diagnostics_network_embark_down);
            break;
        case ERROR_EMBARK_ERROR:
            errMsg = context
                    .getString(R.string.diagnostics_network_embark_error);
            break;
        case ERROR_NETWORK_DOWN:
            errMsg = context.getString(R.string.diagnostics_network_down);
            break;
        case ERROR_NETWORK_SSL_ERROR:
            // args go only to the SSL and date/time strings; the other messages ignore them.
            errMsg = context.getString(R.string.diagnostics_network_ssl_error,
                    args);
            break;
        case ERROR_NETWORK_TIME_INCORRECT:
            errMsg = context.getString(
                    R.string.diagnostics_network_datetime_error, args);
            break;
        case ERROR_AUTHENTICATION_FAILED:
            errMsg = context
                    .getString(R.string.diagnostics_network_authentication_failed);
            break;
        case ERROR_MOBILE_DATA_DISABLED:
            errMsg = context
                    .getString(R.string.diagnostics_network_data_disabled);
            break;
        case SUCCESS:
            errMsg = null;
            break;
        case ERROR_UNKNOWN:
            errMsg = context.getString(R.string.diagnostics_unknown_error);
            break;
        default:
            errMsg = context.getString(R.string.diagnostics_unknown_error);
            break;
        }
        return errMsg;
    }

    /**
     * Reads the mobile-data switch by calling getMobileDataEnabled by reflection on the manager's
     * runtime class. getDeclaredMethod only finds methods declared on that exact class. Any
     * failure, such as a missing method or a result that is not a Boolean, is logged and treated
     * as enabled, so a failed lookup lets run go on to the network checks.
     */
    private static boolean isMobileDataEnabled(ConnectivityManager cm) {
        boolean mobileDataEnabled = true;
        try {
            Class<?> connectivityClass = Class.forName(cm.getClass().getName());
            Method method = connectivityClass
                    .getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            log.warn("Failed to get mobile data enabled status", e);
            mobileDataEnabled = true;
        }
        return mobileDataEnabled;
    }

    /**
     * Sends a GET to url with the app's User-Agent, allowing 15 s to connect and 30 s between
     * reads. Any status other than 200 throws HttpException with the status code and reason
     * phrase, and connection failures propagate as IOException.
     */
    private void testHttp(String url, boolean followRedirect)
            throws IOException {
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 15000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpRequestBase request = new HttpGet(url);
        request.setHeader("User-Agent", DeviceData.getUserAgent(getContext()));

        HttpResponse response = client.execute(request);
        int respCode = response.getStatusLine().getStatusCode();
        if ((respCode != HttpURLConnection.HTTP_OK)
                || (followRedirect && respCode >= HttpURLConnection.HTTP_MULT_CHOICE && respCode < HttpURLConnection.HTTP_BAD_REQUEST)) {
            throw new HttpException(respCode, response.getStatusLine()
                    .getReasonPhrase());
        }
    }

    /**
     * serverTime is in milliseconds. Integer division truncates before the comparison, so a
     * difference of 10 min 59 s gives 10 and passes, while 11 min 0 s gives 11 and fails. A
     * difference over ONE_DAY_MINS (1440) is reported as a wrong date rather than a wrong time.
     */
    private void checkTime(long serverTime) throws UserError {
        long timeNow = System.currentTimeMillis();

        // Example: a device 2 h ahead gives (-7,200,000 / 1000) / 60 = -120, absolute value 120.
        // That exceeds 10 but not 1440, so the time message is thrown. Math.abs makes a clock that
        // is behind fail the same way as one that is ahead.
        long diffMins = Math.abs(((serverTime - timeNow) / 1000) / 60);

        if (diffMins > MAX_DIFF_MINS) {
            if (diffMins > ONE_DAY_MINS) {
                throw new UserError("Device date is incorrect, please set the date.");
            } else {
                throw new UserError("Device time is incorrect, please set the time.");
            }
        }
    }

    /**
     * Sends an empty SyncRequest and parses the reply as a SyncResponse. Protobuf parse errors are
     * IOExceptions, so an unreadable reply takes run's IOException path and triggers the
     * outside-URL probe.
     */
    private void testSync() throws IOException, UserError {
        Message.SyncRequest.Builder request = Message.SyncRequest.newBuilder();

        RemoteService remote = Env.getRemote(getContext());
        // A missing remote service is reported as HTTP 401, which run shows as an authentication
        // failure.
        if (remote == null) {
            throw new HttpException(HttpURLConnection.HTTP_UNAUTHORIZED,
                    "User is not enrolled");
        }

        ByteString response = remote.call(Message.Request.Type.SYNC, request.build());
        Message.SyncResponse syncResponse = Message.SyncResponse.parseFrom(response);

        // The server time is in seconds, hence the conversion to milliseconds. A response without
        // it skips the clock check and counts as success.
        if (syncResponse.hasServerTime()) {
            checkTime(syncResponse.getServerTime() * 1000L);
        }
    }
}
