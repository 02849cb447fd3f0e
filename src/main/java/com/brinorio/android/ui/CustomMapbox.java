package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.views.MapView;

/**
 * A Mapbox map whose touch handling can be switched off, so that a map inside a form neither pans
 * nor zooms under the finger and the touches go to the form instead.
 */
public class CustomMapbox extends MapView {

	private boolean touchEnabled = true;

	public CustomMapbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return touchEnabled && super.dispatchTouchEvent(event);
	}
}
