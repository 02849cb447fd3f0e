package com.brinorio.android;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that hands the results of its FragmentAsyncTasks to the task only while it is
 * resumed. A result that arrives while the activity is paused or being recreated waits until the
 * fragment is resumed again, so the task can update dialogs and the activity safely.
 */
public class TaskManagerFragment extends Fragment {

    private final List<Runnable> pendingResults = new ArrayList<Runnable>();

    /** Runs the result now if the fragment is resumed, otherwise at its next onResume. */
    void deliverResult(Runnable result) {
        if (isResumed()) {
            result.run();
        } else {
            pendingResults.add(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Runnable> results = new ArrayList<Runnable>(pendingResults);
        pendingResults.clear();
        for (Runnable result : results) {
            result.run();
        }
    }
}
