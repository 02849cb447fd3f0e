package com.brinorio.indexing;

import com.brinorio.UUID;
import com.brinorio.data.ObjectData;

import java.util.ArrayList;
import java.util.List;

/**
 * One named index of a type, on a list of fields. A field is an attribute, or a belongs-to
 * relationship whose value is the related id.
 */
public class JourneyIndex {
    private final String name;
    private final List<String> fields;

    public JourneyIndex(String name, List<String> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    /**
     * The key of a stored object, from its JSON-form values, so no schema is needed.
     */
    public IndexKey generateKey(ObjectData data) {
        List<Object> values = new ArrayList<Object>();
        for (String field : fields) {
            UUID related = data.getBelongsTo().get(field);
            values.add(related != null ? related.toString() : data.getAttributes().get(field));
        }
        return new IndexKey(values);
    }
}
