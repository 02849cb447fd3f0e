/*
 * Presents a List of Items as a DataSet, forwarding the list operations to the wrapped list and
 * carrying an optional Explanation of the query that produced the items.
 */
package com.brinorio.data;

import com.brinorio.schema.ObjectType;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ListDataSet extends AbstractList<Item> implements DataSet {

	private Explanation explanation;
	private ObjectType type;
	private List<Item> data;
	
	public ListDataSet(ObjectType type) {
		this(type, new Vector<Item>());
	}
	
	/**
	 * The given list is stored as is, not copied, so changes made through either reference show in
	 * both. The one-argument constructor starts from an empty Vector.
	 */
	public ListDataSet(ObjectType type, List<Item> data) {
		this.type = type;
		this.data = data;
	}
	
	public Explanation getExplanation() {
		return explanation;
	}
	
	public void setExplanation(Explanation explanation) {
		this.explanation = explanation;
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}

	@Override
	public Item get(int location) {
		return data.get(location);
	}

	@Override
	public Item set(int location, Item object) {
		return data.set(location, object);
	}

	@Override
	public boolean add(Item object) {
		return data.add(object);
	}

	@Override
	public void add(int index, Item object) {
		data.add(index, object);
	}

	@Override
	public void clear() {
		data.clear();
	}

	@Override
	public Item remove(int location) {
		return data.remove(location);
	}

	@Override
	public boolean remove(Object object) {
		return data.remove(object);
	}

	@Override
	public String toString() {
		return data.toString();
	}

	/**
	 * Equality and hashCode depend only on the wrapped items, so two sets with different types or
	 * explanations but the same items compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ListDataSet that = (ListDataSet) o;

		return data != null ? data.equals(that.data) : that.data == null;
	}

	@Override
	public int hashCode() {
		return data != null ? data.hashCode() : 0;
	}

	@Override
	public Iterator<Item> iterator() {
		return data.iterator();
	}
}
