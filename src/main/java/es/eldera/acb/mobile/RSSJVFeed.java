/*
 * Holds an RSS channel's items in document order behind a read-only view; the channel-level fields
 * come from RSSBase and are set by the handler.
 */
package es.eldera.acb.mobile;

import es.eldera.acb.utils.rss.RSSBase;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Representa un Feed RSS
 * 
 */
public class RSSJVFeed extends RSSBase {

	private final List<RSSJVItem> items = new LinkedList<RSSJVItem>();

	RSSJVFeed() {
		super((byte) 0);
	}

	/**
	 * @return the items
	 */
	public List<RSSJVItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	void addItem(RSSJVItem initem) {
		items.add(initem);
	}
}
