/*
 * Uses only the common RSS setters: it creates each item with the config's expected category count
 * and appends it to a single NewsFeed, which feed() returns once parsing ends.
 */
package es.eldera.acb.rss.news;

import es.eldera.acb.utils.rss.RSSConfig;
import es.eldera.acb.utils.rss.RSSHandler;

/**
 * SAX handler for the ACB news feed, plain RSS 2.0.
 */
class NewsHandler extends RSSHandler<NewsItem> {

	private final RSSConfig config;
	private final NewsFeed feed;

	NewsHandler(RSSConfig config) {
		this(config, new NewsFeed());
	}

	private NewsHandler(RSSConfig config, NewsFeed feed) {
		super(feed);
		this.config = config;
		this.feed = feed;
	}

	@Override
	protected NewsItem newItem() {
		return new NewsItem(config.categoryAvg);
	}

	@Override
	protected void addItem(NewsItem item) {
		feed.addItem(item);
	}

	NewsFeed feed() {
		return feed;
	}
}
