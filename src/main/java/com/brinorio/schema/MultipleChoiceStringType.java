/*
 * Holds a field whose value is a set of string keys chosen from an ordered map of option key to
 * label. Options are added with addOption before use. Display text, JSON and protocol-buffer
 * conversion all read or write that set of keys. JSON goes out as a list and comes back as a
 * TreeSet, so the stored value is in string order, while display follows option order.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of text options (Set values), each option with a label. Kept as a list and sent as a set
 * of strings.
 */
public class MultipleChoiceStringType extends Type<Set> implements ChoiceType {
    /**
     * A LinkedHashMap keeps insertion order, which valueToString follows; adding an existing key
     * again replaces its label but keeps its first position.
     */
    private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

    public MultipleChoiceStringType() {
        super(Set.class);
    }

    public void addOption(String value, String label) {
        options.put(value, label);
    }

    @Override
    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public boolean hasOption(Object value) {
        return options.containsKey(value);
    }

    @Override
    public String getName() {
        return "multiple-choice";
    }

    /**
     * The labels of the chosen options, in option order, joined by ", ".
     */
    @Override
    protected String valueToString(Set value, String format) {
        String labels = "";
        for (Map.Entry<String, String> option : options.entrySet()) {
            // Chosen keys that have no option are skipped, so they never appear in the display
            // text.
            if (value.contains(option.getKey())) {
                labels += (labels.length() == 0 ? "" : ", ") + option.getValue();
            }
        }
        return labels;
    }

    @Override
    protected Object asJSONImplementation(Set value) {
        return new ArrayList<Object>(value);
    }

    @Override
    protected Set fromJSONImplementation(Object value) {
        return new TreeSet<String>((Collection<String>) value);
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.SET_STRING)
                .addAllSetString((Set<String>) value).build();
    }
}
