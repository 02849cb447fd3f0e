package com.brinorio.android;

import android.content.Context;
import android.os.AsyncTask;

import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;

import java.io.IOException;

/**
 * Performs a script's HTTP call to one of the app's endpoints in the background, then queues the
 * script's callback with the response, or shows the error.
 */
public class HttpCallTask extends AsyncTask<HttpCall, Void, RemoteService.HttpCallResponse> {
    private static final Logger log = Logger.get("HttpCallTask");

    private WidgetEnvironment environment;
    private final Context context;
    private final String application;
    private HttpCall call;
    private IOException error;

    public HttpCallTask(WidgetEnvironment environment) {
        this.environment = environment;
        this.context = environment.getActivity().getApplicationContext();
        this.application = environment.getApplicationInstance().getApplication().getName();
    }

    /**
     * The response goes to this environment, e.g. the activity that replaced the one that
     * started the call.
     */
    public void setEnvironment(WidgetEnvironment environment) {
        this.environment = environment;
    }

    @Override
    protected RemoteService.HttpCallResponse doInBackground(HttpCall... calls) {
        call = calls[0];
        try {
            return Env.getRemote(context).callHttp(application, call.getMethod(), call.getPath(),
                    call.getPayload(), call.getHeaders());
        } catch (IOException e) {
            log.warn("HTTP call " + call + " failed", e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(RemoteService.HttpCallResponse response) {
        if (response == null) {
            environment.showError(R.string.error_action, error);
        } else {
            FunctionCall callback = call.getCallback(response);
            if (callback != null) {
                environment.queueAction(callback);
            }
        }
    }
}
