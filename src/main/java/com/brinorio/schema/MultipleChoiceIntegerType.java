package com.brinorio.schema;

import com.brinorio.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of numbered options (Set of Integer values), each option with a label. Options added by
 * label alone are numbered on from the largest so far. Kept as a list and sent as a set of items.
 */
public class MultipleChoiceIntegerType extends Type<Set> implements ChoiceType {
    private int largest = -1;
    private LinkedHashMap<Integer, String> options = new LinkedHashMap<Integer, String>();

    public MultipleChoiceIntegerType() {
        super(Set.class);
    }

    public void addOption(int value, String label) {
        options.put(value, label);
        largest = Math.max(largest, value);
    }

    public void addOption(String label) {
        addOption(largest + 1, label);
    }

    @Override
    public Map<Integer, String> getOptions() {
        return options;
    }

    @Override
    public boolean hasOption(Object value) {
        return options.containsKey(value);
    }

    @Override
    public String getName() {
        return "multiple-choice-integer";
    }

    /**
     * The labels of the chosen options, in option order, joined by ", ".
     */
    @Override
    protected String valueToString(Set value, String format) {
        String labels = "";
        for (Map.Entry<Integer, String> option : options.entrySet()) {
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
        Set<Integer> result = new TreeSet<Integer>();
        for (Object item : (Iterable<?>) value) {
            result.add(((Number) item).intValue());
        }
        return result;
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.SET)
                .addAllItem((Set<Integer>) value).build();
    }
}
