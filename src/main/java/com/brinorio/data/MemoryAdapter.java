/*
 * Keeps objects in memory as JSON strings, grouped by type name and then by id. save encodes the
 * ObjectData to a string, and get decodes a fresh ObjectData from it, so later changes to either
 * object do not reach the store until it is saved again. execute decodes every stored object of
 * the query's type into an Item and passes them to Query.defaultFiltering for filter, sort, skip
 * and limit. The transaction methods do nothing.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MemoryAdapter extends DatabaseAdapter {

    private Map<String, Map<UUID, String>> itemsByType = new HashMap<String, Map<UUID, String>>();

    @Override
    public ListDataSet execute(Query query) {
        ObjectType type = query.getType();
        List<Item> objects = new Vector<Item>();

        for (String item : getItemsByType(type.getName()).values()) {
            try {
                Item object = type.fromData(query.getDatabase(), new ObjectData(item));
                objects.add(object);
            } catch (IOException e) {
                // Decoding throws the checked IOException, which execute cannot declare, so it is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        Explanation explanation = new Explanation("full scan");
        ListDataSet results = new ListDataSet(type, query.defaultFiltering(objects, explanation));
        results.setExplanation(explanation);
        return results;
    }

    @Override
    public void save(ObjectData object) {
        try {
            String copy = object.toJSONString();
            String type = object.getType();
            UUID id = object.getId();
            getItemsByType(type).put(id, copy);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete(String type, UUID id) {
        getItemsByType(type).remove(id);
    }

    /**
     * Creates and registers an empty map for a type not seen before, so even get, delete and
     * execute on an unknown type leave an empty entry behind.
     */
    private Map<UUID, String> getItemsByType(String type) {
        Map<UUID, String> map;
        if (itemsByType.containsKey(type)) {
            map = itemsByType.get(type);
        } else {
            map = new Hashtable<UUID, String>();
            itemsByType.put(type, map);
        }
        return map;
    }

    @Override
    public ObjectData get(String itemType, UUID id) {
        try {
            String data = getItemsByType(itemType).get(id);
            return data == null ? null : new ObjectData(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void beginWriteTransaction() {
    }

    @Override
    public void endTransaction() {
    }

    public void clear() {
        itemsByType.clear();
    }

    @Override
    public long nextLocalUpdateId() {
        // The value is negative, so ObjectData.toJackson writes update_id as null for ids from
        // this adapter.
        return -System.currentTimeMillis();
    }
}
