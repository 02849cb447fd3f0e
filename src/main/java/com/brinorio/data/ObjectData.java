/*
 * Carries one stored object in plain form: its id, type name, attribute values, named belongs-to
 * ids, an update id and a hash. It can be built from explicit fields, from a JSON string or
 * decoded map, or from a Message.Item. toJackson or toJSONString turns it back into the map or
 * JSON form that the map constructor reads. The attribute and belongs-to maps are stored and
 * returned as given, so callers share them with this object.
 */
package com.brinorio.data;

import com.brinorio.JourneyJSON;
import com.brinorio.Message;
import com.brinorio.UUID;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectData {

    private UUID id;
    private String type;
    private long updateId;
    private int hash;
    private Map<String, UUID> belongsTo;
    private Map<String, Object> attributes;

    public ObjectData(String type, UUID id, Map<String, Object> attributes, Map<String, UUID> belongsTo, long updateId, int hash) {
        this.id = id;
        this.type = type;
        this.attributes = attributes;
        this.belongsTo = belongsTo;
        this.updateId = updateId;
        this.hash = hash;
    }

    public ObjectData(String json) throws IOException {
        this(JourneyJSON.mapFrom(json));
    }

    public ObjectData(Map data) {
        id = UUID.from((String) data.get("id"));
        type = (String) data.get("type");

        // The attributes map is taken as is and stays null if absent, but belongs_to must be
        // present or the loop below throws NullPointerException.
        this.attributes = (Map<String, Object>)data.get("attributes");

        Map<String, String> belongsToRaw = (Map<String, String>)data.get("belongs_to");
        belongsTo = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : belongsToRaw.entrySet()) {
            belongsTo.put(entry.getKey(), UUID.from(entry.getValue()));
        }
        Object updateIdObject = data.get("update_id");
        // update_id is a hex string, so "ff" becomes 255; a missing or null value means 0.
        if (updateIdObject != null) {
            updateId = Long.parseLong((String) updateIdObject, 16);
        } else {
            updateId = 0;
        }
        // hash is required and may be any Number, narrowed to int.
        hash = ((Number)data.get("hash")).intValue();
    }

    public ObjectData(String type, UUID id, Message.Item message, long updateId, int hash) {
        this.id = id;
        this.type = type;
        this.updateId = updateId;
        this.hash = hash;

        belongsTo = new LinkedHashMap<String, UUID>();
        attributes = new LinkedHashMap<>();

        for (int i = 0; i < message.getAttributeCount(); i++) {
            Message.Attribute attribute = message.getAttribute(i);
            String key = attribute.getKey();
            Message.Value value = attribute.getValue();
            // Values are kept in the form valueAsJSON gives, because toJackson writes the
            // attribute map out without converting it.
            Object parsed = DataUtils.parseValue(value);
            attributes.put(key, DataUtils.valueAsJSON(parsed));
        }

        for (int i = 0; i < message.getRelationshipCount(); i++) {
            Message.Relationship relationship = message.getRelationship(i);
            // A relationship without a left id is skipped, so its name is absent from belongsTo
            // rather than mapped to null.
            if (relationship.hasLeft()) {
                UUID belongsToId = UUID.from(relationship.getLeft().toByteArray());
                belongsTo.put(relationship.getName(), belongsToId);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, UUID> getBelongsTo() {
        return belongsTo;
    }

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public Map<String, Object> toJackson() {
        Map<String, Object> data = JourneyJSON.orderedMap();
        data.put("id", id.toString());
        data.put("type", type);
        data.put("attributes", attributes);
        Map<String, Object> belongsToRaw = JourneyJSON.orderedMap();
        for (Map.Entry<String, UUID> entry : belongsTo.entrySet()) {
            belongsToRaw.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        data.put("belongs_to", belongsToRaw);
        // An update id of zero or below is written as null, which the map constructor reads back
        // as 0, so a negative id does not survive a round trip. Positive ids go out as lowercase
        // hex, with 255 written as "ff".
        if (updateId <= 0) {
            data.put("update_id", null);
        } else {
            data.put("update_id", Long.toHexString(updateId));
        }
        data.put("hash", hash);
        return data;
    }

    public String toJSONString() throws IOException {
        return JourneyJSON.encode(toJackson());
    }
}
