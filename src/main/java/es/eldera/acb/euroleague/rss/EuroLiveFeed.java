/*
 * Holds the games parsed from a live feed in insertion order, exposing them read-only while only
 * same-package code can add them.
 */
package es.eldera.acb.euroleague.rss;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EuroLiveFeed {

	private final List<EuroLiveItem> items = new LinkedList<EuroLiveItem>();

	EuroLiveFeed() {
	}

	/**
	 * @return the items
	 */
	public List<EuroLiveItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	void addItem(EuroLiveItem item) {
		items.add(item);
	}
}
