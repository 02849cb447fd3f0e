package com.brinorio.android.ui;

/**
 * A view, or a helper for one, that can show that its input fails validation.
 */
public interface Validatable {

	void setError(boolean error);
}
