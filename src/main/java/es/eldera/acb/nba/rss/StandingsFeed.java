/*
 * Collects standings items that the package's SAX handler appends in document order, and gives
 * other code only a read-only view of that list.
 */
package es.eldera.acb.nba.rss;

import es.eldera.acb.utils.rss.RSSBase;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StandingsFeed extends RSSBase {
	private final List<StandingsItem> items = new LinkedList<StandingsItem>();
	
	StandingsFeed() {
		super((byte) 3);
	}
	
	public List<StandingsItem> getItems() {
		return Collections.unmodifiableList(items);
	}
	
	void addItem(StandingsItem item) {
		this.items.add(item);
	}
}
