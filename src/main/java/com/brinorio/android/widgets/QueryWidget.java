/*
 * Base class for list-style inputs whose options come from a Query. On each refresh it reruns the
 * query only when the query object or its invalidate id has changed. Queries run off the main
 * thread on one executor shared by all instances, so they execute one at a time, and the results
 * reach the subclass through setObjects. Subclasses supply how options, the selection and the
 * loading state are shown, while this class moves the selection between the item binding and the
 * view in both directions.
 */
package com.brinorio.android.widgets;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.SerialExecutor;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ListDataSet;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.ListItem;

import java.util.concurrent.Executor;

public abstract class QueryWidget extends InputWidget<ListItem> {
	protected static final Logger log = Logger.get("QueryWidget");
	private final static Executor JOURNEY_SERIAL_EXECUTOR = new SerialExecutor();

	/**
	 * True while a QueryTask is running; update returns false meanwhile, so a selection read from
	 * a list that is still loading is not written to the scope.
	 */
	private boolean refreshing = false;

	private Query queryCache;
	/**
	 * -2 means freshness was never checked and -1 means the last check saw no query; otherwise it
	 * holds the last query's invalidate id.
	 */
	private int invalidateId = -2;
	private Item objectCache;

	public QueryWidget(WidgetEnvironment environment, ListItem item) {
		super(environment, item);
	}


	@Override
	public int getRequiredValidationMessage() {
		return R.string.validation_select_one;
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		refreshQuery();
	}


	/**
	 * Returns true when results must be reloaded, and records the query for the next call. A null
	 * query counts as stale only on the first check or right after a non-null one. A non-null
	 * query is stale when it is a different object, compared by identity, or when its invalidate
	 * id has changed.
	 */
	private boolean checkFreshness(Query query) {
		boolean stale = false;
		if( query == null ) {
			stale = queryCache != null || invalidateId == -2;
			invalidateId = -1;
			queryCache = null;
		} else {
			stale = query != queryCache || invalidateId != queryCache.getInvalidateId();
			queryCache = query;
			invalidateId = queryCache.getInvalidateId();
		}
		return stale;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void refreshQuery() {
		Query q = getItem().getQuery(getScope());
		boolean stale = checkFreshness(q);

		// Unchanged query: only the selection is synced against the already loaded list.
		if (!stale) {
			refreshSelection();
		} else if( q == null ) {
			setQueryResults(new ListDataSet(getItem().getType()));
		} else {
			new QueryTask().executeOnExecutor(JOURNEY_SERIAL_EXECUTOR, q);
		}
	}

	private void refreshSelection() {
		Item selection = getItem().getObject(getScope());

		// Also true whenever the selection is null, so a null selection is pushed to the view and
		// validated on every refresh that finds the query fresh.
		boolean selectionChanged = !(selection != null && selection.equals(objectCache));

		if(selectionChanged) {
			objectCache = selection;
			setSelection(selection);
			try {
				updateAndValidate();
			} catch (Exception e) {
				log.error("Error updating list selection after refresh", e);
			}
		}
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		if(refreshing) {
			return false;
		}

		if( getItem().isSelectionList() && isWritable() ) {
			Item selectionBefore = getItem().getObject(scope);
			Item selectionAfter = getSelectedItem();
			// Null-safe comparison: the binding is written only when the view's selection differs
			// from the bound one.
			if (selectionBefore == null ? selectionAfter != null : !selectionBefore.equals(selectionAfter)) {
				getItem().setObject(scope, selectionAfter);
				return true;
			}
		}
		return false;
	}

	protected abstract void setSelection(Item obj);
	protected abstract Item getSelectedItem();
	protected abstract void setLoadingIndicator(boolean visible);

	protected abstract void setObjects(DataSet objects);

	private void setQueryResults(DataSet objects) {
		setObjects(objects);
		// Clearing the cached object makes refreshSelection apply the selection again to the new
		// list.
		objectCache = null;
		refreshSelection();
	}

	class QueryTask extends AsyncTask<Query, Object, DataSet> {

		@Override
		protected void onPreExecute() {
			refreshing  = true;
			setLoadingIndicator(true);
		}

		@Override
		protected DataSet doInBackground(Query... params) {
			DataSet objects = null;
			try {
				objects = params[0].execute();
			} catch (Exception e) {
				// A failed query yields null, and onPostExecute then keeps the previous list and
				// selection.
				log.error("Failed to execute query", e);
			}
			return objects;
		}

		@Override
		protected void onPostExecute(DataSet objects) {
			refreshing  = false;
			setLoadingIndicator(false);
			if( objects != null ) {
				setQueryResults(objects);
			}
		}
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		return (getItem().getObject(scope) != null);
	}

}
