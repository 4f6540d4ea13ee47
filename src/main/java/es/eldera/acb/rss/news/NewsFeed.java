/*
 * Keeps news items in the order they arrive; callers get a read-only view, and only code in this
 * package can add items.
 */
package es.eldera.acb.rss.news;

import es.eldera.acb.utils.rss.RSSBase;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The ACB news feed.
 */
public class NewsFeed extends RSSBase {

	private final List<NewsItem> items = new LinkedList<NewsItem>();

	NewsFeed() {
		super((byte) 0);
	}

	public List<NewsItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	void addItem(NewsItem item) {
		items.add(item);
	}
}
