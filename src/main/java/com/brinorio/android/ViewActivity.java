/*
 * Hosts one scripted view in an Android activity: a retained background JavaScriptFragment owns
 * the script state, and this activity builds the widget tree from the view's content, forwards
 * button, link and lifecycle events to it, and turns the resulting flows into navigation, API
 * calls or external intents. The activity starts with a blank layout, loads the fragment, and only
 * builds widgets once the fragment calls onViewInitialized, so isInitialized stays false until
 * then. Child views are opened with request code 5001 and return their path and completion action
 * in result extras, which become an onDismiss call run when the activity can navigate again. A
 * sync broadcast receiver, registered only while resumed, drives the progress spinner, data
 * reloads and the update bar.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.EmbarkFragmentBackdoor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.android.widgets.Widget;
import com.brinorio.android.widgets.WidgetGroup;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ExternalUriAdapter;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.ViewInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeObject;

/**
 * Common base for native apps that have state.
 *
 * Based on the {@link JavaScriptFragment} using a backgroundFragment.
 */
public class ViewActivity extends AppCompatActivity implements JavaScriptFragment.Callback, WidgetEnvironment {

	protected static final Logger log = Logger.get("ViewActivity");
	private static final DevLog devLog = DevLog.getInstance();

	/**
	 * Latest application tag the user chose to postpone; static, so it is shared by every view
	 * activity in the process and hides the update bar for that tag until a newer tag appears.
	 */
	private static String userDismissedTag = "";

	private JavaScriptFragment javaScriptFragment;
	private WidgetGroup content;
	/**
	 * Window hierarchy saved by reloadView and restored once by loadUI after the new widget tree
	 * exists, then cleared.
	 */
	Bundle state;

	/**
	 * True only between onResume and onPause, and cleared early while a dialog, child view or
	 * external app is in front; canNavigate needs it, so actions are dropped while it is false.
	 */
	private boolean resumed;

	private Toast toast;

	private LinearLayout confirmationBar = null;

	/**
	 * Maps a request code, as a string key, to the claiming widget's cid, plus an optional
	 * "<code>-extra" bundle; saved with instance state so results still reach widgets after the
	 * activity is recreated.
	 */
	private Bundle claimedCodes = new Bundle();
	
	private Handler handler = new Handler();

	/**
	 * Set when the user picks the synchronize menu item so that only that sync's outcome is
	 * toasted.
	 */
	private static boolean manualSync = false;

	/**
	 * Holds one activity result for a widget, so it can be delivered later if it arrives before
	 * the widget tree is built.
	 */
	private class WidgetResult {
		int widgetIndex;
		int requestCode;
		int resultCode;
		Intent data;
		Bundle extra;

		private WidgetResult(int widgetIndex, int requestCode, int resultCode, Intent data, Bundle extra) {
			this.widgetIndex = widgetIndex;
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
			this.extra = extra;
		}
	}

	/**
	 * Toasts once per manual sync: queue empty and sync complete gives success, queue empty but
	 * sync incomplete gives a sync failure, and a non-empty queue gives an upload failure; the
	 * flag is then reset.
	 */
	private void reportSyncResult() {
		if (ViewActivity.manualSync) {
            boolean stfComplete = StorageDiagnostic.getTotalQueueSize(this) == 0;
            if (AndroidSyncImplementation.getState().isComplete() && stfComplete) {
                toastValidation("Data synchronized");
            } else if (stfComplete) {
                toastValidation("Failed to synchronize data");
            } else {
                toastValidation("Failed to upload data");
            }
            ViewActivity.manualSync = false;
        }
	}

    /**
     * Starts at -3 so the first call with the -1 or -2 marker differs from it and is applied.
     */
    private double lastProgress = -3;

	/**
	 * Progress -2 hides both bar and spinner, -1 shows only the spinner, and a fraction shows the
	 * bar too; for example 0.25 gives setProgress(10000 * 0.25) = 2500. Unchanged values are
	 * skipped unless force is set.
	 */
	private void updateProgress(double progress, boolean force) {
        if (progress != lastProgress || force) {
            lastProgress = progress;
            if (progress == -2) {
                setProgressBarVisibility(false);
                setProgress(Window.PROGRESS_END);
                showSpinner(false);
            } else if (progress == -1) {
                setProgressBarVisibility(false);
                setProgress(Window.PROGRESS_END);
                showSpinner(true);
            } else {
                setProgressBarVisibility(true);
                setProgress((int) (Window.PROGRESS_END * progress));
                showSpinner(true);
            }
        }
	}

    /**
     * Hide or show the spinner in the top left corner of the screen.
     *
     * @param show boolean indicating to show or hide the spinner
     */
	void showSpinner(boolean show) {
        ProgressBar spinner = (ProgressBar) findViewById(R.id.progress_spinner);
        if (spinner != null) {
            if (show) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Busy with an incomplete latest successful result shows its fraction, busy without one shows
	 * the spinner only, and idle hides everything.
	 */
	private void updateProgress() {
		AndroidSyncImplementation.SyncState state = AndroidSyncImplementation.getState();
		if (state.isBusy()) {
			SyncResult result = state.getLatestSuccessfulResult();
			if (result!=null && !result.isComplete()) {
				updateProgress(result.getProgress(), false);
			} else {
				updateProgress(-1, false);
			}
		} else {
			updateProgress(-2, false);
		}
	}

    /**
     * Re-applies the last progress value, for example after the toolbar views were replaced.
     */
    protected void forceUpdateProgress() {
        updateProgress(lastProgress, true);
    }

	/**
	 * Reacts to sync progress broadcasts; the state and action extras pick whether to check for an
	 * app update, reload data or report a manual sync, and the progress display is refreshed on
	 * every broadcast. Exceptions are logged so a bad broadcast cannot crash the activity.
	 */
	private final BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int action = intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, 0);
				int state = intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0);
				if (state == 2) {
					if (action == 4) {
						boolean synced = intent.getBooleanExtra(AndroidSyncImplementation.EXTRA_SYNCED, false);
						if (synced) {
							updateApplicationIfChanged(true);
						}
					} else if (action == 1) {
						refreshData();
					} else if (action == 0) {
						reportSyncResult();
					}
				}
				updateProgress();
			} catch (Exception e) {
				ViewActivity.log.error(e);
			}
		}
	};
	
	private boolean progressReceiverRegistered;

	/**
	 * Saves the window state, stops and drops the widgets, then replaces the background fragment
	 * with one that loads the latest application; the new fragment calls onViewInitialized, which
	 * rebuilds the UI and restores the saved state.
	 */
	private void reloadView() {
		state = getWindow().saveHierarchyState();
		if (content!=null) {
			content.onStop();
		}
		content = null;
		loadJavaScriptFragment(true);
	}

    /**
     * I/O failures count as no update pending, so the update bar is hidden.
     */
    private boolean safeAppUpdatePending() {
        try {
            return appUpdatePending();
        } catch (IOException e) {
            return false;
        }
    }

    private String safeGetTag(Application app) {
        return app != null ? app.getTag() : null;
    }

    /**
     * Pending means both tags are known, the latest differs from the running one, and the user has
     * not postponed that latest tag; for example current "a", latest "b" and dismissed "b" gives
     * false until a tag "c" appears.
     */
    private boolean appUpdatePending() throws IOException {
        String currentTag = safeGetTag(getApplicationInstance().getApplication());
        if (currentTag != null) {
            Application latest = Env.getLatestApplication(this);
            if (latest != null
                    && !java.util.Objects.equals(userDismissedTag, safeGetTag(latest))
                    && !currentTag.equals(safeGetTag(latest))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the main view, or any view in development mode, checks for a reload.
     */
    private boolean shouldReloadView() throws IOException, CodeError {
		if (isMainView() || Env.getSettings(this).isDevelopmentMode()) {
            return appUpdatePending();
        }
		return false;
	}

    /**
     * Compares the running launcher version with what the view's application supports and, if
     * unsupported, asks ViewCloser for a restart and finishes this activity.
     */
    private boolean restartIfIncompatible() {
        if (getView() != null && !getView().getApplication().isSupportedLauncherVersion(DeviceData.getLauncherVersion(this))) {
            ViewCloser.requestRestart(this);
            finish();
            return true;
        }
        return false;
	}

	/**
	 * Returns true only when the activity is restarting or reloading, which lets onResume skip
	 * running a dismiss action on a view about to be replaced. In development mode a pending
	 * update reloads the view at once; otherwise it only shows the confirmation bar.
	 */
	protected boolean updateApplicationIfChanged(boolean toToast) {
		try {
            if (restartIfIncompatible()) {
                return true;
            }
			if (shouldReloadView() && Env.getSettings(this).isDevelopmentMode()) {
				log.trace("Application updated, reloading "+getView());
				if (toToast) {
					toast(R.string.application_updated);
				}
				reloadView();
				return true;
			} else if (appUpdatePending() && !Env.getSettings(this).isDevelopmentMode()) {
				// show button to switch over
				if (confirmationBar!=null) {
					confirmationBar.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			devLog.error("Failed to load application", e).read();
			showError(R.string.error_loading, e);
		}
        return false;
	}

	private Toast validationToast = null;

    private boolean showValidationErrors = false;
	
	/**
	 * Looks up the bar and its buttons again because every setContentView replaces them, shows the
	 * bar only when an update is pending, and wires the buttons to either restart into the update
	 * or postpone the latest tag.
	 */
	private void reloadConfirmationBar() {
        Button updateAppButton = (Button) findViewById(R.id.updateAppButton);
		final ImageView delayAppUpdate = (ImageView) findViewById(R.id.delayAppUpdate);
		confirmationBar = (LinearLayout) findViewById(R.id.confirmationBar);
        try {
            safeGetTag(Env.getLatestApplication(this));
        } catch (IOException e) {
        }
		if (confirmationBar!=null) {
			if (safeAppUpdatePending()) {
				confirmationBar.setVisibility(View.VISIBLE);
			} else {
				confirmationBar.setVisibility(View.GONE);
			}
		}
		if (updateAppButton!=null) {
			updateAppButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmationBar.setVisibility(View.GONE);
					try {	
                        ViewCloser.requestRestart(ViewActivity.this);
                        finish();
					} catch (Exception e) {
						ViewActivity.log.error(e);
					}
					toastValidation("Applying update...");
				}
			});
		}
		if (delayAppUpdate!=null) {
			delayAppUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmationBar.setVisibility(View.GONE);
                    try {
                        userDismissedTag = safeGetTag(Env.getLatestApplication(ViewActivity.this));
                    } catch (IOException e) {
                        userDismissedTag = "";
                    }
				}
			});
		}
	}

	/**
	 * Called after each setContentView, including the switch from the blank layout to the view
	 * layout.
	 */
	@Override
	public void onContentChanged() {
		reloadConfirmationBar();
	}

	private boolean isInitialized() {
		return content!=null;
	}

	/**
	 * Order matters: the view instance saves first, the widgets then write their values into it,
	 * and only then is the store forwarded to the sync interface. Needs the widget tree to exist.
	 */
	public void autoSave() throws IOException{
		getViewInstance().autoSave();
        submitData();
		storeAndForward();
	}

	private void storeAndForward() throws IOException{
		javaScriptFragment.getStore().storeAndForward(Env.getSyncInterface(this));
	}

	private void safeStoreAndForward() {
		try {
			storeAndForward();
		} catch (Exception e) {
			devLog.error("Failed to store and forward", e);
			showError(R.string.error_unknown, e);
		}
	}

	protected void setViewTitle(String title) {
		super.setTitle(title);
	}

	/**
	 * Reloads the user and objects from the store before redrawing, so widgets show data changed
	 * by sync or by an action.
	 */
	private void refreshData() {
		if (getViewInstance()!=null) {
			reloadObjects();
			refreshAll();
		} else {
			log.warn("View not loaded -- cannot reload objects");
		}
	}

	private void reloadObjects() {
		javaScriptFragment.loadUser();
		getViewInstance().reloadObjects();
	}

    /**
     * Does nothing until the widget tree exists; otherwise updates the title, lets the view
     * instance process its pending tick, then redraws every widget, showing an error dialog on
     * failure.
     */
    public void refreshAll() {
		if (isInitialized()) {
			setViewTitle(getViewInstance().getTitle());
			try {
				getViewInstance().nextTick();
				content.refresh(getViewInstance());
			} catch (Exception e) {
				devLog.error("Error on refresh", e).read();
				showError(R.string.error_action, e);
			}
		}
	}

	private boolean queuedTick = false;

	/**
	 * Coalesces refresh requests: the first call posts a refresh 100 ms later and later calls are
	 * ignored until it runs, so three calls within that window give one refreshAll.
	 */
	@Override
	public void nextTick() {
		if (!queuedTick) {
			queuedTick = true;
			final Runnable tick = new Runnable() {
				@Override
				public void run() {
					queuedTick = false;
					refreshAll();
				}
			};
			handler.postDelayed(tick, 100);
		}
	}

	private void pauseAll() {
		if (isInitialized()) {
			content.onPause();
		}
	}

	private void resumeAll() {
		if (isInitialized()) {
			content.onResume();
		}
	}

	private void stopAll() {
		if (isInitialized()) {
			content.onStop();
		}
	}

	@Override
	public Evaluable getScope() {
		return getViewInstance();
	}

	@Override
	public void watch(String expression, ExpressionWatcher watcher) {
		getViewInstance().watch(expression, watcher);
	}

	@Override
	public ApplicationInstance getApplicationInstance() {
		return getViewInstance().getApplicationInstance();
	}

	public com.brinorio.rhino.ui.View getView() {
		return getViewInstance() ==null?null: getViewInstance().getView();
	}

	/**
	 * Null or empty messages are ignored; one Toast is reused so a new message replaces the one
	 * shown.
	 */
	@Override
	public void toastValidation(String s) {
		if (s != null && s.length() != 0) {
			if (validationToast == null) {
				validationToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
			} else {
				validationToast.setText(s);
			}
			validationToast.show();
		}
	}

	@Override
	public FragmentActivity getActivity() {
		return this;
	}

	public ViewInstance getViewInstance() {
		return javaScriptFragment==null?null:javaScriptFragment.getViewInstance();
	}

	/**
	 * Every widget-launched activity uses request code 5002, so a second launch before the first
	 * result overwrites the mapping to the earlier widget.
	 */
	@Override
	public void startActivity(Widget widget, Intent intent, Bundle extraData) {
		claimRequestCode(widget, 5002, extraData);
		startActivityForResult(intent, 5002);
	}

	/**
	 * A later claim of the same code replaces the earlier widget's cid.
	 */
	@Override
	public void claimRequestCode(Widget widget, int requestCode, Bundle extraData) {
		claimedCodes.putInt(""+requestCode, widget.getItem().getCid());
		if (extraData!=null) claimedCodes.putBundle(requestCode + "-extra", extraData);
	}

    private void submitData() {
        content.submitData(getViewInstance());
    }

    public List<ValidationFailure> doValidate() {
        List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
        failures.addAll(content.validate());
        return failures;
    }

	/**
	 * Turns on error display in widgets before validating; on failure toasts the first error and
	 * scrolls its widget into focus, leaving error display on until a later validation passes.
	 */
	public boolean validate() {
        showValidationErrors = true;
        List<ValidationFailure> failures = doValidate();
		if (failures.size() != 0) {
			toastValidation(failures.get(0).getError());
			View view = failures.get(0).getWidget().getView();
			view.getParent().requestChildFocus(view, view);
            return false;
		} else {
            showValidationErrors = false;
            return true;
        }
	}

    @Override
    public boolean showValidationErrors() {
        return showValidationErrors;
    }

    /**
     * With requiresValidation false the widgets are not validated at all.
     */
    public boolean isValid(boolean requiresValidation) {
		if (!requiresValidation || validate()) return true;
        return false;
    }

    public void performButtonAction(FunctionCall function, boolean requiresValidation) {
		try {
			if (isValid(requiresValidation)) {
                performAction(function);
            }
		} catch (Exception e) {
			devLog.error("Error in action", e).read();
			showError(R.string.error_action, e);
		}
	}

    public void performLink(Link link, boolean requiresValidation) {
        if (isValid(requiresValidation)) {
            try {
                LinkFlow action = getViewInstance().createLinkAction(link);
                performFlow(action);
            } catch (Exception e) {
                devLog.error("Error opening link", e).read();
                showError(R.string.error_action, e);
            }
        }
    }

	/**
	 * Dropped unless the activity can navigate, i.e. the fragment is not busy and the activity is
	 * resumed.
	 */
	@Override
	public void performAction(FunctionCall function) {
		if (canNavigate()) {
			javaScriptFragment.performAction(function);
		}
	}

	@Override
	public void queueAction(FunctionCall function) {
		javaScriptFragment.queueAction(function);
	}

	@Override
	public void queueOne(String tag, FunctionCall function) {
		javaScriptFragment.queueOne(tag, function);
	}

	/**
	 * Counts as busy until the fragment exists.
	 */
	public boolean isBusy() {
		return javaScriptFragment == null ? true : javaScriptFragment.isBusy();
	}

	public boolean canNavigate() {
		return !isBusy() && resumed;
	}
	
	/**
	 * Forwards data and reloads objects even on failure, since the script may have changed data
	 * before failing.
	 */
	@Override
	public void onActionFailed(Exception e) {
		safeStoreAndForward();
		refreshData();
		devLog.error("Failed to perform action", e).read();
		showError(R.string.error_action, e);
	}

	/**
	 * Flushes and reloads data before following the returned flow, so the next view or call sees
	 * the stored changes.
	 */
	@Override
	public void onActionSuccess(Flow action) {
		safeStoreAndForward();
		refreshData();
		performFlow(action);
	}

	/**
	 * Ignored while the activity cannot navigate; the widgets are redrawn afterwards even when the
	 * flow failed.
	 */
	public void performFlow(Flow flow) {
		if (canNavigate()) {
			try {
				if (flow!=null) {
					executeFlow(flow);
				}
			} catch (Exception e) {
				devLog.error("Error performing action", e).read();
				showError(R.string.error_action, e);
			}
			refreshAll();
		}
	}
	
	/**
	 * Pending action for the script after a child view returns: a function name, or "resume"
	 * together with onDismissResult as its argument.
	 */
	private String onDismissAction = null;
	private NativeObject onDismissResult = null;

	/**
	 * Returns true only for link flows, which autosave first and then either finish this view or
	 * open the target view; both set resumed to false so no further action runs until this
	 * activity is resumed. HTTP calls go to the fragment and external URIs to an ACTION_VIEW
	 * intent.
	 */
	private boolean executeFlow(Flow flow) throws IOException, CodeError {
		if (flow!=null) {
			if (flow instanceof LinkFlow){
                LinkFlow link = (LinkFlow)flow;
                String onDismiss = link.getOnDismiss();
                autoSave();
                if (link.isDismissLink()) {
                    closeView(true, link.getViewPath(), null);
                    resumed = false;
                    return true;
                } else {
                    try {
                        openView(getApplicationInstance().getApplication().getView(link.getViewPath()), onDismiss, link.getArguments());
                        resumed = false;
                        return true;
                    } catch (Exception e) {
                        devLog.error("Unable to open view '" + link.getViewPath() + "'", e).read();
                        showError(R.string.error_action, e);
                        return true;
                    }
                }
			} else if (flow instanceof HttpCall) {
                HttpCall call = (HttpCall)flow;
				javaScriptFragment.apiCall(call);
			} else if (flow instanceof ExternalUriAdapter.ExternalUriAction) {
				ExternalUriAdapter.ExternalUriAction action = (ExternalUriAdapter.ExternalUriAction)flow;
				String uri = action.getUri();
				openExternalUri(uri);
			}
		}
		return false;
	}

    /**
     * Dialog listener to trigger updating the activity.
     *
     * Needs to wait for the dialog to be dismissed before performing
     * changes on the activity.
     */
    private final DialogListener dismissedListener = new DialogListener() {
        @Override
        public void dialogDismissed(DialogFragment dialog) {
            resumed = true;
        }
    };

    /**
     * Marks the activity as not resumed while the error dialog is shown, blocking actions until
     * the dialog's dismiss listener sets it back.
     */
    private void showErrorDialog(ErrorDialogFragment dialog) {
        dialog.showDialog(this, dismissedListener);
        resumed = false;
    }

    /**
     * The completion action from this activity's own launch intent is passed back only on success,
     * and returnfrom defaults to this view's path; the parent reads these in onActivityResult
     * under code 5001.
     */
    public void closeView(boolean success, String returnTo, String returnFrom) {
        Intent intent = new Intent();
        if (success) intent.putExtra("com.brinorio.view.oncomplete", getIntent().getStringExtra("com.brinorio.view.oncomplete"));
        intent.putExtra("com.brinorio.view.returnto", returnTo);
        intent.putExtra("com.brinorio.view.returnfrom", returnFrom == null ? getView().getPath() : returnFrom);
        setResult(success ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

	/**
	 * Reports a cancelled result with this view's path, so the parent runs "resume" with back set
	 * to true.
	 */
	@Override
	public void onBackPressed() {
        Bundle returnData = new Bundle();
		returnData.putString("com.brinorio.view.returnfrom", getView().getPath());
        Intent intent = new Intent();
        intent.putExtras(returnData);
        setResult(RESULT_CANCELED, intent);
		super.onBackPressed();  
	};

	/**
	 * Picks the activity class registered for the view's native implementation name, so different
	 * views can open in different activity subclasses.
	 */
	private static Class<? extends Activity> getViewActivity(com.brinorio.rhino.ui.View view) {
		String implementationName = view.getNativeImplementation();
		return ImplementationRegistry.getImplementation(implementationName);
	}

	public static Intent getMainIntent(final Activity activity, Application application) throws CodeError, IOException {
		return getViewIntent(activity, application.getMainView(), null, null);
	}

	/**
	 * Uses request code 5001, which onActivityResult treats as a returning child view.
	 */
	public static void openView(final Activity activity, com.brinorio.rhino.ui.View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
		Intent intent = getViewIntent(activity, view, onComplete, arguments);
		activity.startActivityForResult(intent, 5001);
	}

	public static Intent getViewIntent(final Context activity, com.brinorio.rhino.ui.View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
		return AndroidSerializer.getViewIntent(activity, getViewActivity(view), view, onComplete, arguments);
	}

	public void openView(com.brinorio.rhino.ui.View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
		ViewActivity.openView(this, view, onComplete, arguments);
	}

	public void openExternalUri(String uri) {
		resumed = false;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * loadLatest both tells the fragment to load the latest application and forces an existing
	 * fragment to be replaced.
	 */
	private void loadJavaScriptFragment(boolean loadLatest) {
		Bundle args = new Bundle();
		args.putBoolean("com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION", loadLatest);
		javaScriptFragment = getBackgroundFragment(JavaScriptFragment.class, args, loadLatest);
	}

	/**
	 * When ViewCloser asks for this activity to close, it finishes without loading the fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.trace("onCreate()"+(savedInstanceState != null ? " with state":""));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);
        if (!finishIfRequested()) {
            loadJavaScriptFragment(false);
        }
	}

	/**
	 * Called by the fragment once the view instance is ready: runs any pending dismiss action,
	 * flushes stored data, then builds the widgets.
	 */
	@Override
	public void onViewInitialized() {
		log.trace("onViewInitialized() at "+getView());
		try {
			restartIfIncompatible();
			performOnDismiss();
            storeAndForward();
			loadUI();
		} catch (Exception e) {
			devLog.error("Failed to load view", e).read();
			showError(R.string.error_loading_view, e);
		}
	}

    /**
     * Runs only when the activity can navigate and then clears both fields, so a dismiss action
     * runs at most once even though onResume and onViewInitialized both call this.
     */
    private void performOnDismiss() {
        if (canNavigate() && onDismissAction != null) {
            if (onDismissResult != null) {
                performAction(new FunctionCall("resume", onDismissResult));
            } else {
                performAction(new FunctionCall(onDismissAction));
            }
            onDismissAction = null;
            onDismissResult = null;
        }
    }

    protected WidgetGroup createContent() {
        return createContent(R.layout.dsl_layout, R.id.main_container);
    }

    /**
     * Replaces the layout, builds the widget tree from the view's content and attaches it to the
     * container; subclasses can pass other layout and container ids.
     */
    protected WidgetGroup createContent(int viewId, int containerId){
        setContentView(viewId);
        ViewGroup container = (ViewGroup) findViewById(containerId);
        WidgetGroup content = (WidgetGroup)Widget.construct(this, container, getView().getContent());
        if (container!=null) {
            container.addView(content.getView());
        }
        return content;
    }

    /**
     * Delivers a widget result that arrived before the widget tree existed, now that the target
     * widget can be found.
     */
    protected final void loadUI() {
		content = createContent();
		if (state!=null) {
			getWindow().restoreHierarchyState(state);
			state = null;
		}
		if (pendingWidgetResult!=null) {
			processWidgetResult(pendingWidgetResult);
		}
		refreshAll();
	}

	/**
	 * resumed is set before the rest so the refresh and dismiss action below are allowed to run.
	 * The main view clears the temporary store each time it comes back to the front.
	 */
	@Override
	protected void onResume() {
		log.trace("onResume() at "+getView());
		super.onResume();
        resumed = true;
		optionsMenu.onResume();
        reloadConfirmationBar();
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar_widget);
		if (toolbar != null) setSupportActionBar(toolbar);
        if (!finishIfRequested()) {
            if (isInitialized()) {
                if (isMainView()) {
                    javaScriptFragment.getTemporaryStore().clear();
                }
                try {
                    refreshAll();
                } catch (Exception e) {
                    log.error("Failed to refresh", e);
                    showError(R.string.error_action, e);
                }
                boolean updating = updateApplicationIfChanged(false);
                if (!updating) {
                    performOnDismiss();
                }
                resumeAll();
            }

            updateProgress();
            // Registered here and unregistered in onPause, so broadcasts are only handled while in
            // the foreground.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AndroidSyncImplementation.PROGRESS_BROADCAST);
            registerReceiver(updateProgressReceiver, intentFilter);
            progressReceiverRegistered = true;
            log.trace("resumed "+getView());
        }
	}

    /**
     * A launch intent without a view name counts as the main view.
     */
    protected boolean isMainView() {
        String viewName = getIntent().getStringExtra("com.brinorio.view.name");
        return viewName == null || viewName.equals("/main") || viewName.equals("main");
    }

	@Override
	protected void onPause() {
		log.trace("onPause() at "+getView());
		super.onPause();
        resumed = false;
		pauseAll();
		optionsMenu.onPause();
		if (progressReceiverRegistered) {
			Util.safeUnregisterReceiver(this, updateProgressReceiver);
			progressReceiverRegistered = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopAll();
	}

	@Override
	protected void onDestroy() {
		log.trace("onDestroy() at "+getView());
		super.onDestroy();
		if (progressReceiverRegistered) {
			Util.safeUnregisterReceiver(this, updateProgressReceiver);
			progressReceiverRegistered = false;
		}
	}

	/**
	 * Keeps claimed request codes across activity recreation, so a returning result can still find
	 * its widget.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log.trace("onSaveInstanceState() at "+getView());
		super.onSaveInstanceState(outState);
		outState.putBundle("com.brinorio.view.claimed_request_codes", claimedCodes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A missing bundle falls back to an empty mapping.
		super.onRestoreInstanceState(savedInstanceState);
        if (!finishIfRequested()) {
            claimedCodes = savedInstanceState.getBundle("com.brinorio.view.claimed_request_codes");
            if (claimedCodes == null) claimedCodes = new Bundle();
        }
	}

    private boolean finishIfRequested() {
        if (ViewCloser.shouldClose(this)) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Keeps one background fragment per class under a fixed tag so it survives activity
     * recreation. An existing fragment is reused unless detachExisting is set; then it is removed
     * and the new instance starts from its saved state. The class needs an accessible no-argument
     * constructor, and reflection failures become RuntimeExceptions.
     */
    private <T extends Fragment> T getBackgroundFragment(Class<T> backgroundFragmentClass, Bundle arguments, boolean detachExisting) {
		String tag = "com.brinorio.fragment-"+backgroundFragmentClass.getName();
		try {
			// Retrieve any existing embark fragment
			FragmentManager fm = getSupportFragmentManager();
			Fragment existing = fm.findFragmentByTag(tag);
			if (existing!=null && !detachExisting) {
                log.trace("Existing fragment");
			} else {
                log.trace("New fragment");
				// Create, or replace the existing one keeping its saved state
				Fragment.SavedState savedState = null;
                FragmentTransaction transaction = fm.beginTransaction();
				if (existing!=null && detachExisting) {
					savedState = fm.saveFragmentInstanceState(existing);
                    transaction.remove(existing);
				}
				existing = backgroundFragmentClass.newInstance();
				existing.setInitialSavedState(savedState);
				existing.setArguments(arguments);
				// Assign a fixed non-zero id to the view-less background fragment
				EmbarkFragmentBackdoor.setFragmentId(existing, -10);
				transaction.add(existing, tag);
                transaction.commit();
			}
			return backgroundFragmentClass.cast(existing);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private OptionsMenu optionsMenu = new OptionsMenu(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu.createOptionsMenu(menu);
		return true;
	}

	/**
	 * Marks the sync as manual before the menu handles the item, so the next completed sync is
	 * toasted.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_synchronize) {
			manualSync = true;
		}
		return optionsMenu.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return optionsMenu.createDialog(id, args);
	}

	/**
	 * Separate from the validation toast so the two kinds of message reuse their own Toast.
	 */
	private void toast(int resource) {
		if (toast==null) {
			toast = Toast.makeText(this, resource, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resource);
		}
		toast.show();
	}

	@Override
	public void showError(int resource, Throwable t) {
		showErrorDialog(ErrorDialogFragment.create(resource, t));
	}

	/**
	 * A widget that cannot be found is skipped, and the buffered result is cleared either way.
	 */
	private void processWidgetResult(WidgetResult widgetResult) {
		Widget widget = content.getChild(widgetResult.widgetIndex);
		if (widget!=null) {
			widget.onActivityResult(widgetResult.requestCode, widgetResult.resultCode, widgetResult.data, widgetResult.extra);
		}
		pendingWidgetResult = null;
	}

	/**
	 * Holds at most one result; a second result arriving before the widgets exist replaces the
	 * first.
	 */
	private WidgetResult pendingWidgetResult;

	/**
	 * Any earlier pending dismiss action is dropped first. Widget-claimed codes take precedence
	 * over 5001. For 5001 a successful result that names a different returnto view closes this
	 * view too, passing the result up the stack; otherwise its completion action is run on resume.
	 * With no action, "resume" receives path, dismissed and back; for example pressing back in a
	 * child gives dismissed false and back true.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.trace("onActivityResult() at "+getView());
		onDismissAction = null;
		onDismissResult = null;
		try {
            if (finishIfRequested()) {
                log.trace("Finish requested");
            }
            else if (claimedCodes.containsKey(""+requestCode)) {
                int widgetIndex = claimedCodes.getInt(""+requestCode);
                claimedCodes.remove(""+requestCode);
                Bundle extra=null;
                if (claimedCodes.containsKey(requestCode+"-extra")) {
                    extra = claimedCodes.getBundle(requestCode+"-extra");
                    claimedCodes.remove(requestCode+"-extra");
                }
                WidgetResult widgetResult = new WidgetResult(widgetIndex, requestCode, resultCode, data, extra);
                // The widget tree does not exist yet, so the result is buffered for loadUI.
                if (content==null) {
                    //Content not restored yet, but we might get a second result later.
                    //To be sure, we buffer this for later processing        
                    pendingWidgetResult = widgetResult;
                } else {
                    //Process request code
                    processWidgetResult(widgetResult);
                }
            } else if (requestCode == 5001) {
                reloadObjects();
                String returnFrom = data == null ? null : data.getStringExtra("com.brinorio.view.returnfrom");
                boolean success = resultCode == RESULT_OK;
                // If we are returning to a different view then pass the result on
                if (success && data!=null) {
                    String onDismiss = data.getStringExtra("com.brinorio.view.oncomplete");
                    String returnTo = data.getStringExtra("com.brinorio.view.returnto");
                    // Are we returning to another view, different to where we came from
                    if (returnTo!=null && !getView().getPath().equals(returnTo)) {
                        closeView(true, returnTo, returnFrom);
                        return;
                    } else {
                        onDismissAction = onDismiss;
                    }
                }

                if (onDismissAction==null) {
					onDismissAction = "resume";
					onDismissResult = new NativeObject();
					onDismissResult.put("path", onDismissResult, returnFrom);
					onDismissResult.put("dismissed", onDismissResult, success);
					onDismissResult.put("back", onDismissResult, !success);
                }
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			devLog.error("Failed to load view", e).read();
			showError(R.string.error_loading_view, e);
		}
	}
}
