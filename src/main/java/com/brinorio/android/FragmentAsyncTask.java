package com.brinorio.android;

import android.os.AsyncTask;

/**
 * An AsyncTask of a TaskManagerFragment. doTaskInBackground does the work; its result goes to
 * onTaskPostExecute, or an exception it throws to onTaskError, once the fragment is resumed.
 */
public abstract class FragmentAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final TaskManagerFragment fragment;
    private Exception error;

    protected FragmentAsyncTask(TaskManagerFragment fragment) {
        this.fragment = fragment;
    }

    protected abstract Result doTaskInBackground(Params... params);

    protected abstract void onTaskPostExecute(Result result);

    protected abstract void onTaskError(Exception error);

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doTaskInBackground(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(final Result result) {
        fragment.deliverResult(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    onTaskError(error);
                } else {
                    onTaskPostExecute(result);
                }
            }
        });
    }
}
