/*
 * Lets a form field hold one photo, taken with the camera or picked from the gallery, while the
 * item's binding stores only the photo's UUID. takePicture starts an external activity and passes
 * a Bundle, which comes back in onActivityResult. The result is copied into a temporary file and
 * downscaled by PictureUtil.resizeImage into the attachment cache under a fresh UUID. That UUID is
 * then bound in the scope, the photo is queued for upload, and the item's onCapture function is
 * called. refresh shows the bound photo in the preview; onStop clears the preview and onResume
 * restores it.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.StoragePath;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.BackgroundValidatable;
import com.brinorio.android.ui.PicturePreview;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.PictureItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PictureImpl extends InputWidget<PictureItem> {
	private static final Logger log = Logger.get("PictureImpl");

	private View primaryButton;
	private View secondaryButton;

	/**
	 * Maps a picture UUID to its .jpg file in the local attachment cache; the same instance names
	 * the resized output and the file later queued for upload.
	 */
	private AndroidAttachmentCache cache = new AndroidAttachmentCache(activity);

	public PictureImpl(WidgetEnvironment environment, PictureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_picture));
	}

	@Override
	public void setView(View view) {
		final String source = getItem().getSource();

		ValidationLinearLayout takePicturePrimaryButton = (ValidationLinearLayout)view.findViewById(R.id.form_picture_primary_button);
		ImageButton takePicturePrimaryIcon = (ImageButton)view.findViewById(R.id.form_picture_primary_button_icon);
		ImageButton takePictureSecondary = (ImageButton)view.findViewById(R.id.form_picture_secondary_button);
		// Kept in fields so refresh can enable or disable both buttons according to writability.
		primaryButton = takePicturePrimaryButton;
		secondaryButton = takePictureSecondary;
		PicturePreview imageView = (PicturePreview)view.findViewById(R.id.form_picture_preview);

		// The primary button and the preview share this listener: with source "gallery" it opens
		// the picker, and with any other source it opens the camera.
		View.OnClickListener primary = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( source.equals("gallery") ) {
					takePicture(false);
				} else {
					takePicture(true);
				}
			}
		};

		// The secondary button always opens the gallery; it stays visible only when source is
		// "any".
		View.OnClickListener secondary = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePicture(false);
			}
		};

		takePicturePrimaryButton.setOnClickListener(primary);
		imageView.setOnClickListener(primary);
		takePictureSecondary.setOnClickListener(secondary);


		if( source.equals("any"))  {
			// both the camera and the gallery button stay visible
		} else if(source.equals("camera")) {
			takePictureSecondary.setVisibility(View.GONE);
		} else if(source.equals("gallery")) {
			// Gallery-only fields show a files icon on the primary button instead of the camera
			// one.
			takePicturePrimaryIcon.setImageResource(R.drawable.icon_files);
			takePictureSecondary.setVisibility(View.GONE);
		} else {
			// Any unrecognised source value ends up here and behaves like "camera": one button,
			// which opens the camera.
			takePictureSecondary.setVisibility(View.GONE);
		}

		addValidatable(takePicturePrimaryButton);
		addValidatable(new BackgroundValidatable(secondaryButton, R.drawable.button_red));

		super.setView(view);
	}

	private PicturePreview getPicturePreview() {
		return (PicturePreview)view.findViewById(R.id.form_picture_preview);
	}

	@Override
	public int getRequiredValidationMessage() {
		return R.string.validation_photo_required;
	}

	public void takePicture(boolean camera) {
		if( !camera ) {
			// pick picture from gallery
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");

			try {
				// The returned file is not used here; the call makes a storage failure show a
				// toast before the picker opens, and cacheAndSubmit(Uri) later copies the pick
				// into that same file.
				getOutputMediaFile();

				Bundle savedData = new Bundle();
				// onActivityResult reads "type" back from this Bundle to choose the gallery
				// branch.
				savedData.putString("type", "gallery");
				environment.startActivity(this, intent, savedData);
			} catch( IOException e ) {
				log.warn("Unable to get storage dir to save picture", e);
				environment.toastValidation("Unable to access storage to save the picture");
			}

		} else {
			// fire the camera
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				File imageOutputFile = getOutputMediaFile();

				// The camera app writes into the file through a content URI from the app's
				// FileProvider authority, and the write flag grants it that access.
				Uri fileUri = FileProvider.getUriForFile(getContext(), "com.brinorio.android.fileprovider", imageOutputFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Bundle savedData = new Bundle();
				// onActivityResult rebuilds the File from this "output" path, not from the result
				// Intent.
				savedData.putString("output", imageOutputFile.getAbsolutePath());
				savedData.putString("type", "camera");
				environment.startActivity(this, intent, savedData);
			} catch (IOException e) {
				log.warn("Unable to get storage dir to save picture", e);
				environment.toastValidation("Unable to access storage to save the picture");
			}
		}
	}

	/**
	 * Both sources share one fixed temporary file, camera.jpg in PicturesTemp under the account
	 * storage dir, so a new capture overwrites an older one. It is deleted once caching succeeds,
	 * and IOException propagates when the directory cannot be obtained.
	 */
	private File getOutputMediaFile() throws IOException {
		File mediaStorageDir = StoragePath.getExternalAccountStorageDir(getContext(), "PicturesTemp");
		return new File(mediaStorageDir, "camera.jpg");
	}


	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);

		// Reads the UUID from the environment scope, not from the scope argument, then shows or
		// hides the preview to match.
		updatePhotoId(getPhotoId());

		boolean writable = isWritable();
		primaryButton.setEnabled(writable);
		secondaryButton.setEnabled(writable);

		TextView label = (TextView)view.findViewById(R.id.form_picture_label);
		// The take_picture string is passed as the fallback text for the label.
		label.setText(LabeledWidget.getLabel(item, scope, getContext().getString(R.string.take_picture)));
	}


	/**
	 * A null id means no photo is bound, and the preview is hidden.
	 */
	private void updatePhotoId(UUID id) {
		getPicturePreview().setImageId(id);

		if( id == null ) {
			getPicturePreview().setVisibility(View.GONE);
		} else {
			getPicturePreview().setVisibility(View.VISIBLE);
		}


	}


	private UUID getPhotoId() {
		// The cast expects the binding to evaluate to a UUID or null; any other value throws
		// ClassCastException.
		return (UUID)environment.getScope().evaluate(getItem().getBinding());
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		return null != scope.evaluate(getItem().getBinding());
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		super.update(scope);
		return true;
	}

	@Override
	public void submitData(Evaluable scope) {
		// Nothing to do: done by submitPicture()
	}

	/**
	 * Nothing is queued when the binding holds no UUID.
	 */
	private void submitPicture() throws IOException {
		String bind = getItem().getBinding();

		UUID pictureId = (UUID)environment.getScope().evaluate(bind);
		if( pictureId != null ) {
			File path = cache.getCachedAttachment(pictureId, "jpg");
			submitPic(path, pictureId);
		}
	}

	private void submitPic(File path, UUID pictureId) throws IOException {
		// A missing cache file is skipped silently; otherwise the file is queued as a jpg
		// attachment under the picture's UUID and an upload is started at once.
		if( path.exists() ) {
			new AttachmentQueue(activity).enqueueAttachment(pictureId, path, "jpg");

			Env.getSyncInterface(activity).uploadData();
		}
	}

	/**
	 * Gallery results arrive as a content URI, so the bytes are copied into the temporary file and
	 * then handled like a camera capture, which deletes the file on success. Any failure,
	 * including an unreadable URI, ends in a toast.
	 */
	private void cacheAndSubmit(Uri pictureUri) {
		try {
			File pictureFile = getOutputMediaFile();
			InputStream inputStream = getActivity().getContentResolver().openInputStream(pictureUri);
			FileUtils.copyInputStreamToFile(inputStream, pictureFile);
			cacheAndSubmit(pictureFile, true);
		} catch( Exception e ) {
			log.warn("Picture copy failed", e);
			environment.toastValidation("Unable to save picture");
		}
	}

	/**
	 * Returns a target pixel count, not a side length: a configured dimension of 1024 gives 1024 *
	 * 1024 = 1,048,576 pixels, the same count used when the resource is missing.
	 */
	private int desiredImageSize() {
		int desiredImageSize;
		try {
			int dimension = getContext().getResources().getInteger(R.integer.desired_photo_dimension);
			desiredImageSize = dimension * dimension;
		} catch( Resources.NotFoundException nfe ) {
			// default pixel count when no dimension is configured
			desiredImageSize = 1024 * 1024;
		}
		return desiredImageSize;
	}

	/**
	 * Order matters: the resized copy is written to the cache before the new UUID is bound, the
	 * binding is set before submitPicture reads it, and refresh follows so the preview shows the
	 * new id. Each capture gets a fresh UUID, so a retake never overwrites the earlier cached
	 * file.
	 */
	private void cacheAndSubmit(File pictureFile, boolean deleteFileOnSuccess) {
		try {
			UUID pictureId = UUID.create();
			File cachePath = cache.getCachedAttachment(pictureId, "jpg");

			// Load the picture file as a scaled bitmap
			// then compress it again as a JPEG file
			PictureUtil.resizeImage(pictureFile, cachePath, desiredImageSize());

			environment.getScope().evaluate(getItem().getBinding(), pictureId);
			cache.cleanCache();

			if( deleteFileOnSuccess ) {
				// Reached only after the resize and binding succeeded; an exception before this
				// point leaves the source file in place.
				pictureFile.delete();
			}
			submitPicture();
			updateAndValidate();
			refresh(environment.getScope());

			// Runs last, so the onCapture handler sees the new id already bound.
			notifyListeners();
		} catch( Exception e ) {
			log.warn("Picture cache failed", e);
			environment.toastValidation("Unable to save picture");
		}
	}

	private void notifyListeners()
	{
		String onCapture = getItem().getOnCapture();

		if( onCapture != null ) {
			UUID id = getPhotoId();
			// The handler receives the id as a string, or null when nothing is bound.
			environment.queueAction(new FunctionCall(onCapture, id == null ? null : id.toString()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data, Bundle savedData) {
		// RESULT_CANCELED matches neither branch and does nothing.
		if( resultCode == Activity.RESULT_OK ) {
			String fileSource = savedData.getString("type");
			if( fileSource == null ) {
				// no type saved: treat it as a camera result
				fileSource = "camera";
			}

			if( fileSource.equals("camera") ) {
				// Rebuilds the temporary file from the path that takePicture(true) stored under
				// "output".
				File pictureFile = new File(savedData.getString("output"));

				cacheAndSubmit(pictureFile, true);

			} else if( fileSource.equals("gallery") ) {
				cacheAndSubmit(data.getData());

			}
		} else if( resultCode != Activity.RESULT_CANCELED ) {
			// neither OK nor cancelled: the capture failed
			environment.toastValidation("Failed to take picture");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The preview stays empty while stopped; onResume refreshes and sets the bound id again.
		getPicturePreview().setImageId(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh(environment.getScope());
	}
}
