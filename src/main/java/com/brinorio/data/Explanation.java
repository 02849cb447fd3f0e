package com.brinorio.data;

import com.brinorio.indexing.IndexRange;

import java.util.List;

/**
 * Execution statistics for a given query; most importantly, the number of items
 * scanned to produce the selection, helpful to ensure the query is correctly using
 * indices.
 *
 */

public class Explanation {
	
	/**
	 * Type of object being queried
	 */
	private String type;
	
	/**
	 * Number of items scanned to select results
	 */
	private int scanned;
	
	/**
	 * Number of items returned
	 */
	private int returned;
	
	/**
	 * 	time taken for query
	 */
	private long duration;
	
	/**
	 * metrics for the individual ranges that were scanned
	 */
	private List<IndexRange> ranges;
	
	/**
	 * Only the type is set here. The counts and duration stay 0, and ranges stays null, until
	 * their setters are called.
	 */
	public Explanation(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	public int getScanned() {
		return scanned;
	}
	public int getReturned() {
		return returned;
	}
	
	public void setScanned(int scanned) {
		this.scanned = scanned;
	}
	
	public void setReturned(int returned) {
		this.returned = returned;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<IndexRange> getRanges() {
		return ranges;
	}

	public void setRanges(List<IndexRange> ranges) {
		this.ranges = ranges;
	}
}
