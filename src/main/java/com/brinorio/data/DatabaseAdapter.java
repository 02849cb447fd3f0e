/*
 * Base for storage back ends. Subclasses implement lookup, save, delete, query execution and
 * transactions. This class holds the adapter's name and a list of observers that subclasses notify
 * through notifySave and notifyDelete. Two adapters are equal when they have the same class and
 * name.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.schema.Schema;

import java.util.LinkedList;
import java.util.List;

public abstract class DatabaseAdapter {
	private final static Logger log = Logger.get("DatabaseAdapter");

	private List<ObjectObserver> observers = new LinkedList<ObjectObserver>();

	private String name;

	/**
	 * A null name becomes "temporary", so all unnamed adapters of one class compare equal.
	 */
	public DatabaseAdapter(String name) {
		if (name == null) {
			this.name = "temporary";
		} else {
			this.name = name;
		}
	}

	public DatabaseAdapter() {
		this(null);
	}

	public String getName() {
		return name;
	}

	/**
	 * No-op by default, for subclasses that keep indexes.
	 */
	public void updateIndexes(Schema schema) {
	}

	public abstract ObjectData get(String type, UUID id) throws UndefinedTypeException;

	public abstract void save(ObjectData object);

	public abstract void delete(String type, UUID id);

	public abstract ListDataSet execute(Query query);

	public abstract long nextLocalUpdateId();

	public abstract void endTransaction();

	public abstract void beginWriteTransaction();

	/**
	 * Runs the query's default filtering in memory over the given items and attaches the
	 * explanation to the result.
	 */
	protected final ListDataSet filter(Query query, Iterable<Item> source, Explanation explanation) {
		ListDataSet results = new ListDataSet(query.getType(), query.defaultFiltering(source, explanation));
		results.setExplanation(explanation);
		return results;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DatabaseAdapter that = (DatabaseAdapter) o;

		return name.equals(that.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public void addObserver(ObjectObserver observer) {
		observers.add(observer);
	}

	protected void notifySave(ObjectData object) {
		for (ObjectObserver observer : observers) {
			observer.objectSaved(object);
		}
	}

	protected void notifyDelete(ObjectReference object) {
		for (ObjectObserver observer : observers) {
			observer.objectDeleted(object);
		}
	}
}
