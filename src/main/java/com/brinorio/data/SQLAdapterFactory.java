/*
 * Builds an SQLAdapter and its DatabaseWrapper from an Android Context.
 */
package com.brinorio.data;

import android.content.Context;

public interface SQLAdapterFactory {
	SQLAdapter buildAdapter(Context context);

	DatabaseWrapper getWrapper(Context context);
}
