package com.brinorio.indexing;

import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The index versions of every indexed type. New versions are numbered from the clock and always
 * above every earlier one, so a version is never reused.
 */
public class IndexSet {
    private Map<String, ModelVersionedIndexes> types = new LinkedHashMap<String, ModelVersionedIndexes>();
    private long lastVersion = 0;

    /**
     * Reads what asJSON wrote: for each type, its versions oldest first.
     */
    @SuppressWarnings("unchecked")
    public void loadJSON(Map<String, Object> json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            for (Object indexes : (List<Object>) entry.getValue()) {
                add(ModelIndexes.fromJSON((Map<String, Object>) indexes));
            }
        }
    }

    public Object asJSON() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, ModelVersionedIndexes> entry : types.entrySet()) {
            json.put(entry.getKey(), entry.getValue().asJSON());
        }
        return json;
    }

    private void add(ModelIndexes indexes) {
        ModelVersionedIndexes versioned = types.get(indexes.getType());
        if (versioned == null) {
            versioned = new ModelVersionedIndexes(indexes.getType());
            types.put(indexes.getType(), versioned);
        }
        versioned.addIfDifferent(indexes);
        lastVersion = Math.max(lastVersion, indexes.getVersion());
    }

    /**
     * The newest built version of the type's indexes, or null.
     */
    public ModelIndexes queryableIndexesFor(String type) {
        ModelVersionedIndexes versioned = types.get(type);
        return versioned == null ? null : versioned.getQueryableIndex();
    }

    /**
     * The versions that saves must keep up to date, oldest first; empty when there are none.
     */
    public Deque<ModelIndexes> maintainedIndexesFor(String type) {
        ModelVersionedIndexes versioned = types.get(type);
        return versioned == null ? new LinkedList<ModelIndexes>() : versioned.getMaintainedIndexes();
    }

    /**
     * Adds a version for each type whose index definitions changed and marks for deletion those of
     * types that lost them. Schemas of the old format (auto-indexing) also index each belongs-to.
     * New versions are made BUILDING at once, so the same update builds them.
     */
    public void updateFromSchema(Schema schema) {
        List<String> names = new ArrayList<String>();
        Collections.addAll(names, schema.getObjectTypes());
        for (String name : names) {
            ObjectType type = schema.getObjectType(name);
            Map<String, List<String>> definitions = new LinkedHashMap<String, List<String>>(type.getIndexDefinitions());
            if (schema.isAutoIndexing()) {
                for (String relationship : type.getBelongsTo().keySet()) {
                    if (!definitions.containsKey(relationship)) {
                        definitions.put(relationship, Collections.singletonList(relationship));
                    }
                }
            }
            if (!definitions.isEmpty()) {
                add(new ModelIndexes(name, Math.max(System.currentTimeMillis(), lastVersion + 1), definitions));
            } else if (types.containsKey(name)) {
                types.get(name).deleteIndexes();
            }
        }
        for (Map.Entry<String, ModelVersionedIndexes> entry : types.entrySet()) {
            if (!names.contains(entry.getKey())) {
                entry.getValue().deleteIndexes();
            }
        }
        updateStatus();
    }

    /**
     * Moves every type's versions on (see ModelVersionedIndexes.updateStatus) and forgets types
     * left with none.
     */
    public void updateStatus() {
        for (String type : getIndexedTypes()) {
            ModelVersionedIndexes versioned = types.get(type);
            versioned.updateStatus();
            if (versioned.isEmpty()) {
                types.remove(type);
            }
        }
    }

    public Iterable<String> getIndexedTypes() {
        return new ArrayList<String>(types.keySet());
    }

    public ModelVersionedIndexes getVersionedIndexes(String type) {
        return types.get(type);
    }
}
