package com.brinorio.schema;

import java.util.Map;

/**
 * A type whose values are picked from a fixed set of options, each with a label.
 */
public interface ChoiceType {
    Map<?, String> getOptions();

    boolean hasOption(Object value);
}
