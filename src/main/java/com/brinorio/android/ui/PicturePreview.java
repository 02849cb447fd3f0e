/*
 * Displays a JPEG attachment as a center-cropped image, loading it through a loader that
 * AndroidAttachmentCache supplies for the current imageId. A loader result that carries an
 * exception switches the view to its error status, and the retry button there reloads the same id.
 * Otherwise the result goes to updateImage, which decodes the file at about the view's width and
 * then either shows it or falls back to the no-image status.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.R;
import com.brinorio.android.widgets.PictureUtil;
import com.brinorio.log.Logger;

import java.io.File;

public class PicturePreview extends CachedImagePreview {

	private static final Logger log = Logger.get("PicturePreview");

	private AndroidAttachmentCache cache;
	private File currentlyDisplayed;
	private ImageView imageView;

	public PicturePreview(Context context) {
		this(context, null);
	}

	public PicturePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public PicturePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {

		imageLoader = new LoaderManager.LoaderCallbacks<AndroidAttachmentCache.AttachmentResult>() {

			@Override
			public Loader<AndroidAttachmentCache.AttachmentResult> onCreateLoader(int id, Bundle args) {
				return cache.loaderFor(imageId, "jpg");
			}

			@Override
			public void onLoadFinished(Loader<AndroidAttachmentCache.AttachmentResult> loader, AndroidAttachmentCache.AttachmentResult data) {
				// Any exception carried in the result wins over its file. A loader reset does
				// nothing here.
				if (data.getException() != null) {
					log.error("Failed to load picture", data.getException());
					statusError();
				} else {
					updateImage(data.getFile());
				}
			}

			@Override
			public void onLoaderReset(Loader<AndroidAttachmentCache.AttachmentResult> loader) {
			}

		};

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.picture_preview, this, true);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setAdjustViewBounds(false);
		progressView = findViewById(R.id.progress);
		errorStatus = findViewById(R.id.status_error);
		noImageStatus = findViewById(R.id.status_no_photo);

		View retryButton = findViewById(R.id.button_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadImageWithId(imageId);
			}
		});
		cache = new AndroidAttachmentCache(context);
		// The view starts in the no-image status until a load finishes.
		statusNoImage();
	}

	@Override
	public void updateImage(File pictureFile) {
		// Decoding is skipped when this same file is already shown, so a repeated delivery of one
		// file does not decode it again.
		if ((currentlyDisplayed == null) || !currentlyDisplayed.equals(pictureFile)) {
			int preferredWidth = getWidth();
			// Before layout the width is 0, so any width under 10 falls back to 400 as the
			// decoding target.
			if (preferredWidth < 10) {
				preferredWidth = 400;
			}
			Bitmap bitmap = PictureUtil.loadPictureForDisplay(pictureFile, preferredWidth);
			if (bitmap == null) {
				imageView.setImageBitmap(null);
				statusNoImage();
			} else {
				imageView.setImageBitmap(bitmap);
				statusLoaded();
			}
			// The file is remembered even when decoding returned null, so a later call with that
			// same file leaves the no-image status in place.
			currentlyDisplayed = pictureFile;
		}
	}

}
