/*
 * Saves and restores a view's state through Android Bundles, and passes a view with its arguments
 * to a new Activity through an Intent, all as JSON strings. bundleViewState writes each view
 * variable as JSON. For object-typed variables it stores a reference, while bundleItem puts the
 * item itself, plus items reached through its relationship updates, into one objects map keyed by
 * id. unbundleViewState reverses this, with unbundleItem rebuilding each item once and relinking
 * its belongs-to relationships. getViewIntent and loadViewInstance form a second pair, where items
 * cross the Intent only as references and are looked up again in the application's stores.
 */
package com.brinorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brinorio.CodeError;
import com.brinorio.JourneyJSON;
import com.brinorio.TypeConversionException;
import com.brinorio.UUID;
import com.brinorio.data.AnnotatedJSONSerializer;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectReference;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AndroidSerializer {
	
	public static final Logger log = Logger.get("AndroidSerializer");

	/**
	 * Used by every method here except getViewIntent, which creates its own.
	 */
	private static AnnotatedJSONSerializer json = new AnnotatedJSONSerializer();

	/**
	 * Adds the item's JSON to into under its id string, recurses into each item from
	 * getRelationshipUpdates, and returns a reference that stands for the item; a null item gives
	 * null.
	 */
	protected static ObjectReference bundleItem(Map<String, Object> into, Item item) throws TypeConversionException {
		if (item == null) {
			return null;
		}
		
		String key = item.getId().toString();
		// An id already present means this item was stored earlier, by another variable or through
		// a relationship cycle; returning a reference here keeps each item stored once and ends
		// the recursion.
		if (into.containsKey(key)) {
			return new ObjectReference(item);
		}
		
		Map<String, Object> serialized = json.objectAsJSON(item);
		// The entry is put before related items are visited, so a cycle such as A to B to A stops
		// at the containsKey check when it reaches A again.
		into.put(item.getId().toString(), serialized);
		
		// Only items from getRelationshipUpdates are followed; a null related item is passed to
		// the call below and returns at its null check.
		Map<String, Item> updatedRelationships = item.getRelationshipUpdates();
		for (Map.Entry<String, Item> entry : updatedRelationships.entrySet()) {
			Item value = entry.getValue();
			bundleItem(into, value);
		}
		
		return new ObjectReference(item);
	}
	
	/**
	 * Rebuilds the item stored under id in objects, memoizing results in loadedItems so an item
	 * shared by several variables or relationships comes back as one instance. Returns null for a
	 * null id or an id absent from objects.
	 */
	protected static Item unbundleItem(Map<String, Object> objects, Map<UUID, Item> loadedItems, ApplicationInstance applicationInstance, UUID id) throws TypeConversionException {
		if (id == null) {
			return null;
		}
		if (loadedItems.containsKey(id)) {
			return loadedItems.get(id);
		}
		if (!objects.containsKey(id.toString())) {
			return null;
		}
		Map<String, Object> object = (Map<String, Object>)objects.get(id.toString());
		Item deserialized = json.objectFromJSON(object, applicationInstance.getStores());
		// Recorded before relationships are resolved, so a cycle that leads back to this id gets
		// this same object instead of recursing; a null result is recorded too, so later lookups
		// of the id return null at once.
		loadedItems.put(id, deserialized);
		if (deserialized == null) {
			return null;
		}
		ObjectType type = deserialized.getType();
		
		Map<String, Object> data = (Map<String, Object>)object.get("data");
		// Only relationship-id attributes are handled here: each stored value is decoded to an
		// ObjectReference and resolved recursively, and a stored null clears the belongs-to link.
		for (String key : data.keySet()) {
			Variable attribute = type.getAttribute(key);
			if (attribute.isRelationshipId()) {
				if (data.get(key) == null) {
					deserialized.setBelongsTo(attribute.getBelongsTo().getName(), null);
				} else {
					ObjectReference ref = (ObjectReference)json.fromJSON(data.get(key));
					Item related = unbundleItem(objects, loadedItems, applicationInstance, ref.getId());
					deserialized.setBelongsTo(attribute.getBelongsTo().getName(), related);
				}
			}
		}
		
		return deserialized;
	}

	/**
	 * Writes the view path, tag, a variables map and an objects map into a new Bundle, under keys
	 * that unbundleViewState reads back. Conversion and encoding errors are rethrown unchecked, so
	 * callers need no throws clause.
	 */
	public static Bundle bundleViewState(ViewInstance instance) {
		try {
			Bundle bundle = new Bundle();
			
			bundle.putString("com.brinorio.view.name", instance.getView().getPath());
			bundle.putString("tag", instance.getTag());
			
			Map<String, Object> variables = new LinkedHashMap<String, Object>();
			Map<String, Object> objects = new LinkedHashMap<String, Object>();
			
			View view = instance.getView();
			// For example, two variables holding the same item yield two equal references in
			// variables and one entry in objects.
			for (String var : view.getAllVariableNames()) {
				Type<?> type = view.getVariableType(var);
				Object value = instance.get(var);
				if (type instanceof ObjectType) {
					ObjectReference ref = bundleItem(objects, (Item)value);
					variables.put(var, json.asJSON(ref));
				} else {
					variables.put(var, json.asJSON(value));
				}
			}
			
			bundle.putString("variables", JourneyJSON.encode(variables));
			bundle.putString("objects", JourneyJSON.encode(objects));
			
			return bundle;
		} catch (TypeConversionException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rebuilds a ViewInstance from a Bundle made by bundleViewState, using the current
	 * application's views and stores; a conversion error surfaces as IOException.
	 */
	public static ViewInstance unbundleViewState(Bundle bundle, ApplicationInstance applicationInstance) throws IOException {
		try {
			String viewName = bundle.getString("com.brinorio.view.name");
			View view = applicationInstance.getApplication().getView(viewName);
			ViewInstance instance = new ViewInstance(applicationInstance, view);
			
			Map<String, Object> variables = JourneyJSON.mapFrom(bundle.getString("variables"));
			Map<String, Object> objects = JourneyJSON.mapFrom(bundle.getString("objects"));
			
			String tag = bundle.getString("tag");
			instance.setTag(tag);
			
			// Shared across all variables so that references to one id resolve to the same Item
			// object, as they did when saved.
			Map<UUID, Item> loadedItems = new HashMap<UUID, Item>();
			
			for (String var : view.getAllVariableNames()) {
				Object value = json.fromJSON(variables.get(var), applicationInstance.getStores());
				if (value instanceof ObjectReference) {
					ObjectReference ref = (ObjectReference)value;
					Item item = unbundleItem(objects, loadedItems, applicationInstance, ref.getId());
					instance.set(var, item);
				} else {
					instance.set(var, value);
				}
			}
			
			return instance;
		} catch (TypeConversionException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Chooses the view instance for an Activity: restored saved state comes first, then a view
	 * named in the launching Intent, otherwise the application's main view.
	 */
	public static ViewInstance loadViewInstance(Intent launchedIntent, Bundle savedInstanceState, ApplicationInstance applicationInstance) throws IOException {
		ViewInstance viewInstance;
		
		Application application = applicationInstance.getApplication();
		
		if (savedInstanceState != null) {
			// The saved Bundle must hold the output of bundleViewState under this key; only this
			// restored case is marked initialized.
			viewInstance = AndroidSerializer.unbundleViewState(savedInstanceState.getBundle("com.brinorio.view.state"), applicationInstance);
			viewInstance.setInitialized(true);
		} else if (launchedIntent.hasExtra("com.brinorio.view.name")) {
			String viewName = launchedIntent.getStringExtra("com.brinorio.view.name");
			View view = application.getView(viewName);
			viewInstance = new ViewInstance(applicationInstance, view);

			try {
				Map<String, Object> params = JourneyJSON.mapFrom(launchedIntent.getStringExtra("com.brinorio.view.parameters"));
				// Parameters are read by name from the JSON written by getViewIntent; an
				// ObjectReference is resolved through the stores because the Intent carries no
				// item data.
				for (String param : view.getParameters()) {
					Object value = json.fromJSON(params.get(param), applicationInstance.getStores());
					if (value instanceof ObjectReference) {
						ObjectReference ref = (ObjectReference)value;
						Item item = applicationInstance.getStores().getItem(ref);
						viewInstance.set(param, item);
					} else {
						viewInstance.set(param, value);
					}
				}
			} catch (TypeConversionException e) {
				throw new IOException(e);
			}
		} else {
			View view = application.getMainView();
			viewInstance = new ViewInstance(applicationInstance, view);
		}
		
		return viewInstance;
	}
	
	/**
	 * Builds an Intent that starts target showing view, carrying its path, the onComplete string,
	 * the application tag and the arguments as a JSON object keyed by parameter name.
	 */
	public static Intent getViewIntent(Context context, Class<? extends Activity> target, View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
		Intent intent = new Intent(context, target);
		intent.putExtra("com.brinorio.view.name", view.getPath());
		intent.putExtra("com.brinorio.view.oncomplete", onComplete);
		intent.putExtra("com.brinorio.application.tag", view.getApplication().getTag());
		
		List<String> parameters = view.getParameters();
		Map<String, Object> parameterBundle = new LinkedHashMap<String, Object>();
		AnnotatedJSONSerializer json = new AnnotatedJSONSerializer();
		
		// A null argument list skips the count check and sends an empty parameters object.
		// Otherwise arguments match parameters by position, so a view with parameters [a, b] given
		// three arguments throws CodeError with "2 arguments expected for `path`, received 3".
		if (arguments != null) {
			int n = arguments.size();
			if (n != parameters.size()) {
				throw new CodeError(parameters.size() + " arguments expected for `" + view.getPath() + "`, received " + n);
			}

			try {
				for (int i = 0; i < n; i++) {
					String param = parameters.get(i);
					Object arg = arguments.get(i);
					if (arg instanceof Item) {
						parameterBundle.put(param, json.asJSON(new ObjectReference((Item)arg)));
					} else {
						parameterBundle.put(param, json.asJSON(arg));
					}
				}
			} catch (TypeConversionException e) {
				throw new CodeError(e);
			}
		}
		
		intent.putExtra("com.brinorio.view.parameters", JourneyJSON.encode(parameterBundle));

		return intent;
	}
}
