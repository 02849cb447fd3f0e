package com.brinorio.android.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;

import java.io.File;

/**
 * Shows an attachment that a loader of the host activity fetches by id. Subclasses supply the
 * loader callbacks, the status views and the drawing of the loaded file; exactly one of the
 * progress, error and no-image views is shown at a time, or none once the image is loaded.
 */
public abstract class CachedImagePreview extends FrameLayout {

	/** Gives each preview its own loader id in the host activity. */
	private static int nextLoaderId = 0;

	private final int loaderId;

	protected LoaderManager.LoaderCallbacks<AndroidAttachmentCache.AttachmentResult> imageLoader;
	protected UUID imageId;
	protected View progressView;
	protected View errorStatus;
	protected View noImageStatus;

	public CachedImagePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		loaderId = nextLoaderId++;
	}

	public CachedImagePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loaderId = nextLoaderId++;
	}

	/** Shows the file once the loader has it. */
	public abstract void updateImage(File file);

	/** Shows the image with this id, or the no-image status for null. Does nothing if unchanged. */
	public void setImageId(UUID id) {
		if (id == null ? imageId != null : !id.equals(imageId)) {
			loadImageWithId(id);
		}
	}

	/** Starts loading the image with this id, or shows the no-image status for null. */
	protected void loadImageWithId(UUID id) {
		imageId = id;
		LoaderManager loaderManager = getLoaderManager();
		if (id == null) {
			loaderManager.destroyLoader(loaderId);
			statusNoImage();
		} else {
			showStatus(progressView);
			loaderManager.restartLoader(loaderId, null, imageLoader);
		}
	}

	private LoaderManager getLoaderManager() {
		Context context = getContext();
		while (!(context instanceof FragmentActivity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return ((FragmentActivity) context).getSupportLoaderManager();
	}

	protected void statusError() {
		showStatus(errorStatus);
	}

	protected void statusNoImage() {
		showStatus(noImageStatus);
	}

	protected void statusLoaded() {
		showStatus(null);
	}

	private void showStatus(View status) {
		progressView.setVisibility(status == progressView ? VISIBLE : GONE);
		errorStatus.setVisibility(status == errorStatus ? VISIBLE : GONE);
		noImageStatus.setVisibility(status == noImageStatus ? VISIBLE : GONE);
	}
}
