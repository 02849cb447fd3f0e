package com.brinorio.android.ui;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.brinorio.android.DialogListener;

public class BaseDialogFragment extends DialogFragment {

	private final Object displayedLock = new Object();
	private boolean dismissed = false;
	private DialogListener listener;
	private String tag;

	public BaseDialogFragment(String tag) {
		this.tag = tag;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unlock();
	}

	/**
	 * Releases every thread waiting in block(). It runs from both onDismiss and onDestroy, so it
	 * may run twice, and the second call is harmless.
	 */
	protected void unlock() {
		synchronized (displayedLock) {
			dismissed = true;
			displayedLock.notifyAll();
		}
	}

	/**
	 * Blocks the calling thread until the dialog is dismissed or destroyed, re-checking every 500
	 * ms, or until the thread is interrupted, which keeps its interrupt flag. It must not run on
	 * the main thread, because that thread delivers onDismiss and onDestroy, which end the wait.
	 */
	public void block() {
		while (!dismissed) {
			synchronized (displayedLock) {
				try {
					displayedLock.wait(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Keep a retained dialog from being dismissed when its view is destroyed
		if ((getDialog() != null) && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.dialogDismissed(this);
		}
		unlock();
	}

	public void showDialog(FragmentActivity activity, DialogListener listener) {
		this.listener = listener;

		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	/** Shows the dialog from a background thread and waits until it is dismissed. */
	public void showAndWait(final FragmentActivity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(activity, null);
			}
		});
		block();
	}

}
