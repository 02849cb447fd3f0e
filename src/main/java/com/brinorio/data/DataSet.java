package com.brinorio.data;

import java.util.List;

/**
 * A list of Items that also carries the Explanation of how it was produced.
 */
public interface DataSet extends List<Item> {
	Explanation getExplanation();
}
