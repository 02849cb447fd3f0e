/*
 * Maps store names to Database instances and resolves an ObjectReference to an Item through the
 * store named in the reference, returning null when no store of that name is registered.
 */
package com.brinorio.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A collection of persistent object stores (main and local).
 */
public class DatabaseSet  {
	
	private Map<String, Database> stores = new HashMap<String, Database>();
	
	public DatabaseSet() {};
	
	/**
	 * The stores' own getName() must return "main" and "temporary" respectively, or put throws.
	 */
	public DatabaseSet(Database main, Database local) {
		put("main", main);
		put("temporary", local);
	}
	
	public void put(String name, Database store) {
		if (!store.getName().equals(name))
			throw new IllegalArgumentException("Store name does not match provided name");
		stores.put(name, store);
	}
	
	public Database get(String name) {
		return stores.get(name);
	}
	
	public Database getMain() {
		return get("main");
	}
	
	public Database getLocal() {
		return get("temporary");
	}
	
	public Item getItem(ObjectReference ref) {
		Database store = get(ref.getDatabase());
		return (store == null) ? null : store.get(ref.getType(), ref.getId());
	}
}
