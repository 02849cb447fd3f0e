/*
 * Keeps one script-driven view alive across activity re-creation and runs its JavaScript off the
 * main thread. onCreate loads the application, stores and view instance, and onActivityCreated
 * starts a one-time init task. Later work arrives through performAction, queueAction, queueOne or
 * apiCall. Every task goes through one static executor, and the busy flag holds the queues back
 * while init, an action, an HTTP call or an error dialog is pending; each completion calls
 * performQueueIfIdle to start the next action. Script threads that open dialogs block until an
 * activity is attached, and results reach the host activity through Callback.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.android.ui.DialogFragmentInterface;
import com.brinorio.android.ui.ProgressDialogFragment;
import com.brinorio.android.ui.ProgressIndicatorFragment;
import com.brinorio.data.Database;
import com.brinorio.data.DatabaseSet;
import com.brinorio.data.Item;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.Environment;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.JourneyApiAdapter;
import com.brinorio.rhino.StandardFunction;
import com.brinorio.rhino.ui.ViewInstance;
import com.journeyapps.PluginManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Fragment which manages a single view instance, including loading and running
 * function calls.
 * <p>
 * This is a retained fragment - it's instance is retained between orientation changes.
 */

public class JavaScriptFragment extends TaskManagerFragment {

    /**
     * Static, so every instance of this fragment hands its init, action and HTTP tasks to this one
     * executor rather than the AsyncTask default.
     */
    private static final Executor JOURNEY_SERIAL_EXECUTOR = new SerialExecutor();
    public static final Logger log = Logger.get("JavaScriptFragment");

    /**
     * Monitor that onAttach notifies and waitForActivity waits on, so a blocked script thread
     * wakes as soon as a new activity attaches.
     */
    private final Object activityLock = new Object();

    /**
     * The attached activity, cast in onAttach; an activity that does not implement Callback fails
     * there with ClassCastException.
     */
    private Callback callback;
    /**
     * The application's context, kept from onAttach, so background work can use it while no
     * activity is attached.
     */
    private android.content.Context applicationContext;
    /**
     * Set when the fragment goes with its finishing activity; no activity will attach again.
     */
    private volatile boolean finished;

    private Application application;
    private Handler handler;

    private HttpCallTask httpCallTask;

    /**
     * The internal progress dialog fragment.
     */
    private DialogFragmentInterface progressDialog;

    /**
     * Current view
     */
    private ViewInstance viewInstance;
    private ApplicationInstance applicationInstance;
    private DatabaseSet stores;
    /**
     * True while init, an action, HTTP call or error dialog is pending; performQueueIfIdle() starts
     * nothing while it is set.
     */
    private boolean busy;
    /**
     * FIFO of pending actions; performQueueIfIdle drains it completely before it looks at
     * singleQueue.
     */
    private Queue<FunctionCall> queue = new LinkedList<FunctionCall>();
    /**
     * Keyed by tag, so queueing a tag that is already pending replaces its action but keeps its
     * original place: queueOne("a", x), queueOne("b", y), queueOne("a", z) runs z and then y.
     */
    private LinkedHashMap<String, FunctionCall> singleQueue = new LinkedHashMap<String, FunctionCall>();
    /**
     * Together with initError and initCalled, makes init run once per fragment instance and lets
     * onActivityCreated replay its outcome to each newly attached activity.
     */
    private boolean initFinished;
    private Exception initError;
    private boolean initCalled;
    private static final DevLog devLog = DevLog.getInstance();

    /**
     * Routes tasks to the shared executor so they never run in parallel with the default AsyncTask
     * pool.
     */
    private <T> void execute(AsyncTask<T, ?, ?> task, T... parameters) {
        task.executeOnExecutor(JOURNEY_SERIAL_EXECUTOR, parameters);
    }

    /**
     * Needs an attached activity; getActivity() is null between detach and the next attach.
     */
    private Intent getIntent() {
        return getActivity().getIntent();
    }

    /**
     * Returns the context kept in onAttach, so it is null until the first attach.
     */
    public android.content.Context getContext() {
        return applicationContext;
    }

    /**
     * Loading order matters: the application picks the stores, both build the ApplicationInstance,
     * and the view instance is restored from the intent and saved state last. With latest set, no
     * tag is read from the intent.
     */
    protected void loadView(Bundle savedInstanceState, boolean latest) throws IOException {

        String applicationTag;
        if (latest) {
            applicationTag = null;
        }
        else {
            applicationTag = getIntent().getStringExtra("com.brinorio.application.tag");
        }

        // getContext() is already set here because onAttach runs before onCreate.
        application = Env.markCurrentApplication(getContext(), applicationTag);
        stores = Env.getStores(getContext(), application);
        applicationInstance = new ApplicationInstance(application, stores);
        viewInstance = AndroidSerializer.loadViewInstance(getIntent(),
                savedInstanceState, applicationInstance);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across Activity re-creation
        // (such as from a screen orientation change)
        setRetainInstance(true);

        handler = new Handler();
        log.trace("onCreate()" + (savedInstanceState == null ? "" : " with state"));

        // Find our initializing progress dialog, if it's still running
        FragmentManager fm = getFragmentManager();
        // A progress dialog restored by the FragmentManager has no task behind it after
        // re-creation, so it is closed at once; tasks open their own in onPreExecute.
        progressDialog = (DialogFragmentInterface)
                fm.findFragmentByTag(PROGRESS_DIALOG);
        closeProgressDialog();

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle.
        boolean loadLatest = getArguments().getBoolean(
                EXTRA_LOAD_LATEST_APPLICATION, false);

        try {

            // viewInstance is assigned last in loadView, so any failure leaves it null, which
            // keeps ready() false and makes onActivityCreated skip init.
            loadView(savedInstanceState, loadLatest);
        }
        catch (IOException e) {
            devLog.error("Failed to load view", e).read();
            // showError also sets busy until its dialog is dismissed.
            showError(R.string.error_loading_view, e);
        }
        catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }
    }

    private void initialized() {
    }

    /**
     * Wakes any script thread blocked in waitForActivity once the new callback and context are in
     * place.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        callback = (Callback) activity;
        applicationContext = activity.getApplicationContext();
        synchronized (activityLock) {
            activityLock.notifyAll();
        }
    }

    /**
     * Blocks the calling script thread until an attached, non-finishing activity exists,
     * rechecking every 500 ms. Once the activity is finishing, or the thread is interrupted, it
     * throws instead, so the script stops.
     */
    private FragmentActivity waitForActivity() {
        for (;;) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing())
                return activity;
            // A non-null activity here is finishing; a null activity with finished false means
            // re-creation is under way, so the loop waits for it.
            if (finished || activity != null) {
                throw new IllegalStateException("The view is closing");
            }
            synchronized (activityLock) {
                try {
                    // The activity check runs outside the lock, so a notify can be missed; the 500
                    // ms timeout bounds that wait.
                    activityLock.wait(500);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the view", e);
                }
            }
        }
    }

    /**
     * Script function dialog: one argument is the message, two or more are title and message with
     * the rest ignored, none throws. It blocks the script thread until dismissed and always
     * returns true.
     */
    private final StandardFunction dialog = new StandardFunction("dialog") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            String title;
            String message;
            if (args.length == 1) {
                title = null;
                message = (String) Environment.jsToJava(null, args[0]);
            } else if (args.length >= 2) {
                title = (String) Environment.jsToJava(null, args[0]);
                message = (String) Environment.jsToJava(null, args[1]);
            } else {
                throw new RuntimeException("Expected dialog(title, message)");
            }
            FragmentActivity activity = waitForActivity();
            // Posted to the main thread, so the progress indicator is hidden around the dialog and
            // shown again afterwards.
            hideProgressDialog();

            new DialogCall(activity, title, message).showAndWait();
            showProgressDialogOnMainThread();
            return true;
        }
    };

    /**
     * Script function confirmDialog: one argument is the message; otherwise the arguments are
     * title, message, then the optional OK and Cancel labels, any beyond four being ignored. It
     * returns the user's choice from showAndWait.
     */
    private final StandardFunction confirmDialog = new StandardFunction("confirmDialog") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            String title = null;
            String message;
            String okButton = null;
            String cancelButton = null;
            if (args.length == 1) {
                message = (String) Environment.jsToJava(null, args[0]);
            } else if (args.length >= 2) {
                title = (String) Environment.jsToJava(null, args[0]);
                message = (String) Environment.jsToJava(null, args[1]);
                if (args.length >= 3) {
                    okButton = (String) Environment.jsToJava(null, args[2]);
                }
                if (args.length >= 4) {
                    cancelButton = (String) Environment.jsToJava(null, args[3]);
                }
            } else {
                throw new RuntimeException("Expected confirmDialog(title, message)");
            }

            FragmentActivity activity = waitForActivity();
            hideProgressDialog();

            boolean result = new ConfirmDialogCall(activity, title, message, okButton, cancelButton).showAndWait();
            showProgressDialogOnMainThread();
            return result;
        }
    };

    /**
     * Exposed to scripts as journey.synchronize; it starts a full sync through Env and returns
     * null.
     */
    private final BaseFunction triggerSync = new StandardFunction("synchronize") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Env.getSyncInterface(JavaScriptFragment.this.getContext()).fullSync();
            return null;
        }
    };

    /**
     * Runs on the init thread inside the Rhino context, before plugins and the view scope are set
     * up, so view scripts can already see dialog, confirmDialog and the journey properties.
     */
    private void setupScopes() {
        Scriptable scope = viewInstance.getScope();

        scope.put("dialog", scope, dialog);
        scope.put("confirmDialog", scope, confirmDialog);

        JourneyApiAdapter journey = JourneyApiAdapter.get(scope);

        journey.defineProperty("version", DeviceData.getApplicationVersion(getContext()), 0);

        journey.defineProperty("synchronize", triggerSync, 0);

        // replace removes every occurrence of "/mobile", so a base URL such as "host/mobile"
        // becomes "host".
        String url = Env.getSettings(getContext()).getBaseURL().replace(
                "/mobile", "");
        journey.defineProperty("server", url, 0);
    }

    /**
     * Runs on every attach of this retained fragment. It rebinds an in-flight HTTP call and
     * refetches the progress dialog for the new activity, then either replays the init result or
     * starts init once; while init is still running it does nothing, because init's own completion
     * reports to the callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // httpCallTask is non-null only while an API call is in flight; its completion and cancel
        // handlers clear it.
        if (httpCallTask != null) {
            httpCallTask
                    .setEnvironment((WidgetEnvironment) getActivity());
        }
        progressDialog = (DialogFragmentInterface)
                getFragmentManager().findFragmentByTag(PROGRESS_DIALOG);

        if (initFinished) {
            if (initError != null) {
                callback.onActionFailed(initError);
            }
            else {
                callback.onViewInitialized();
            }
        }
        else if (!initCalled) {
            initCalled = true;
            // A null view means loadView failed, so init is never started.
            if (getViewInstance() != null) {
                // Queued actions wait for init, whose completion clears busy.
                busy = true;
                execute(new InitTask());
            }
            else {
                log.warn("Failed to load view -- not running init");
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is written only when a view loaded.
        ViewInstance view = getViewInstance();
        if (view != null) {
            Bundle bundleViewState = AndroidSerializer.bundleViewState(view);
            outState.putBundle("com.brinorio.view.state", bundleViewState);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For a retained fragment this runs only when the activity is really going away, and
        // finished then makes waitForActivity throw instead of waiting for an activity that never
        // comes.
        finished = getActivity().isFinishing();
        if (finished && httpCallTask != null) {
            httpCallTask.cancel(true);
        }
    }

    private static final String PROGRESS_DIALOG =
            "com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG";
    private static final String EXTRA_LOAD_LATEST_APPLICATION =
            "com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION";

    public ViewInstance getViewInstance() {
        return viewInstance;
    }

    /**
     * Starts at once without checking busy; the shared executor keeps it from overlapping other
     * tasks.
     */
    public void performAction(FunctionCall action) {
        busy = true;
        execute(new ActionTask(), action);
    }

    public void queueAction(FunctionCall action) {
        queue.add(action);
        performQueueIfIdle();
    }

    public void queueOne(String tag, FunctionCall action) {
        singleQueue.put(tag, action);
        performQueueIfIdle();
    }

    private boolean ready() {
        return !busy && viewInstance != null;
    }

    /**
     * Starts at most one action; the next one is started from the completion handler of the task
     * started here. With queue [a] and singleQueue {t: b}, a runs first and b runs when a
     * finishes.
     */
    private void performQueueIfIdle() {
        if (ready()) {
            FunctionCall action = queue.poll();
            if (action != null) {
                performAction(action);
            }
            else {
                // LinkedHashMap iterates in insertion order, so the first key is the oldest
                // pending tag.
                Iterator<String> keyIterator = singleQueue.keySet().iterator();
                if (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    FunctionCall singleAction = singleQueue.remove(key);
                    performAction(singleAction);
                }
            }
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Runs on the init thread and reads the user from the main store before the scopes are set up.
     */
    protected void loadUser() {
        SharedPreferenceSettings settings = Env
                .getSettings(getContext());
        Item user = settings
                .getUserObject(stores.getMain());
        if (getViewInstance() != null) {
            getViewInstance().loadUser(user);
        } else {
            log.warn("No view loaded - cannot load user");
        }
    }

    public Database getStore() {
        return stores.getMain();
    }

    public Database getTemporaryStore() {
        return stores.getLocal();
    }

    /**
     * Implemented by the host activity; each method is called from a task's completion handler or
     * from onActivityCreated.
     */
    public interface Callback {
        public void onViewInitialized();
        public void onActionSuccess(Flow actionFlow);
        public void onActionFailed(Exception e);
    }

    /**
     * One-time setup of the view's script environment; its outcome is stored in initFinished and
     * initError so later activities receive it too.
     */
    private class InitTask extends FragmentAsyncTask<Void, Void, Void> {

        private InitTask() {
            super(JavaScriptFragment.this);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(this, false);
        }

        @Override
        protected Void doTaskInBackground(Void... params) {
            try {
                // Context.enter binds a Rhino context to this background thread, and the matching
                // Context.exit in finally releases it on every path.
                Context context = Context.enter();
                viewInstance.initializeBaseScope();

                loadUser();
                setupScopes();

                PluginManager
                        .getInstance(JavaScriptFragment.this.getContext())
                        .initializeJavaScript(context, viewInstance.getScope());

                viewInstance.initializeViewScope();

                // A view restored as already initialized skips its init script and only has its
                // scopes rebuilt.
                if (!viewInstance.isInitialized()) {
                    viewInstance.init();
                }
                // What init saved is queued for the server at once, so a sync that runs before
                // the view shows does not clear it.
                getStore().storeAndForward(Env.getSyncInterface(getContext()));

            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped so only unchecked ones leave this method.
                throw new RuntimeException(e);
            } finally {
                Context.exit();
            }
            return null;
        }

        @Override
        protected void onTaskPostExecute(Void result) {
            // busy is cleared before performQueueIfIdle so that the queued actions can start.
            busy = false;
            closeProgressDialog();
            initialized();
            initFinished = true;
            callback.onViewInitialized();
            performQueueIfIdle();
        }

        @Override
        protected void onTaskError(Exception error) {
            busy = false;
            closeProgressDialog();
            initialized();
            initFinished = true;
            // Kept so that onActivityCreated reports the same failure to an activity that attaches
            // later.
            initError = error;
            callback.onActionFailed(error);
            performQueueIfIdle();
        }

        @Override
        protected void onCancelled() {
            busy = false;
            super.onCancelled();
            performQueueIfIdle();
        }

    }

    /**
     * Runs one FunctionCall, only the first parameter, on the view instance, dimming the screen
     * meanwhile, and passes the resulting Flow or error to the callback.
     */
    private class ActionTask extends FragmentAsyncTask<FunctionCall, Void, Flow> {
        private ActionTask() {
            super(JavaScriptFragment.this);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(this, true);
        }

        @Override
        protected Flow doTaskInBackground(FunctionCall... params) {
            FunctionCall action = params[0];

            return viewInstance.runAction(action);
        }

        @Override
        protected void onTaskPostExecute(Flow flow) {
            busy = false;
            closeProgressDialog();
            callback.onActionSuccess(flow);
            performQueueIfIdle();
        }

        @Override
        protected void onTaskError(Exception error) {
            busy = false;
            closeProgressDialog();
            callback.onActionFailed(error);
            performQueueIfIdle();
        }

        @Override
        protected void onCancelled() {
            busy = false;
            closeProgressDialog();
            super.onCancelled();
            performQueueIfIdle();
        }
    }

    /**
     * Bound to the current activity as its WidgetEnvironment, which onActivityCreated replaces
     * after re-creation.
     */
    private class MyHttpCallTask extends HttpCallTask {

        private MyHttpCallTask() {
            super((WidgetEnvironment) JavaScriptFragment.this.getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(this,
                    JavaScriptFragment.this.getString(R.string.communicating_with_server));
        }

        @Override
        protected void onPostExecute(RemoteService.HttpCallResponse result) {
            busy = false;
            closeProgressDialog();
            try {
                // finally clears httpCallTask even if super throws, but then performQueueIfIdle
                // below does not run.
                super.onPostExecute(result);
            } finally {
                httpCallTask = null;
            }
            performQueueIfIdle();
        }

        @Override
        protected void onCancelled() {
            busy = false;
            closeProgressDialog();
            httpCallTask = null;
            super.onCancelled();
            performQueueIfIdle();
        }
    }

    /**
     * The task is kept in httpCallTask so onActivityCreated can rebind it and onDestroy can cancel
     * it.
     */
    public void apiCall(HttpCall call) {
        busy = true;
        httpCallTask = new MyHttpCallTask();
        execute(httpCallTask, call);
    }
    /**
     * Skips a task that has already finished. The new dialog replaces the progressDialog reference
     * without dismissing an earlier one. DialogFragment.show throws IllegalStateException after
     * the state is saved, which is only logged.
     */
    private void showProgressDialog(AsyncTask task, boolean dim){
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                progressDialog = ProgressIndicatorFragment.create(dim);
                progressDialog.show(fm, PROGRESS_DIALOG);
            }
        }
        catch (IllegalStateException e) {

            log.warn("Cannot show progress dialog", e);
        }
    }

    /**
     * Same as the dim variant, but shows a dialog with the given text instead of an indicator.
     */
    private void showProgressDialog(AsyncTask task, String text){
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                progressDialog = ProgressDialogFragment.create(text);
                progressDialog.show(fm, PROGRESS_DIALOG);
            }
        }
        catch (IllegalStateException e) {

            log.warn("Cannot show progress dialog", e);
        }
    }

    /**
     * Holds busy until the error dialog is dismissed, so no queued action runs while it is shown;
     * dismissing it resumes the queue.
     */
    private void showError(int resourceId, Exception e) {
        busy = true;
        ErrorDialogFragment.create(resourceId, e).showDialog(getActivity(),
                new DialogListener() {
                    @Override
                    public void dialogDismissed(DialogFragment dialog) {
                        busy = false;
                        performQueueIfIdle();
                    }
                });
    }
    /**
     * Dismisses only a dialog still attached to a fragment manager; otherwise the reference is
     * kept, and onActivityCreated replaces it from the tag lookup.
     */
    private void closeProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.getFragmentManager() != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
        catch (IllegalArgumentException e) {
            log.warn("Cannot dismiss progress dialog", e);
        }
        catch (IllegalStateException e) {
            log.warn("Cannot dismiss progress dialog", e);
        }
    }

    /**
     * Called from script threads, so the hide is posted through the handler created in onCreate on
     * the main thread; it runs some time after this call returns.
     */
    private void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.hide();
                }
            }
        });
    }


    /**
     * Undoes hideProgressDialog once a script dialog closes, again on the main thread.
     */
    private void showProgressDialogOnMainThread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        });
    }

}
