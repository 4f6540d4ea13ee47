/*
 * Extends the generic RSS handler with setters for age, nationality, height and position, so each
 * roster item gets these fields besides the common ones. Each item is created with the config's
 * expected category count and appended to a single TeamPlayersFeed, which feed() returns after
 * parsing.
 */
package es.eldera.acb.rss;

import es.eldera.acb.utils.rss.RSSConfig;
import es.eldera.acb.utils.rss.RSSHandler;

/**
 * SAX handler for a roster feed: RSS 2.0 items with age, nationality, height and position.
 */
class TeamPlayersHandler extends RSSHandler<TeamPlayersItem> {

	private final RSSConfig config;
	private final TeamPlayersFeed feed;

	TeamPlayersHandler(RSSConfig config) {
		this(config, new TeamPlayersFeed());
	}

	private TeamPlayersHandler(RSSConfig config, TeamPlayersFeed feed) {
		super(feed);
		this.config = config;
		this.feed = feed;
		put("age", new ContentSetter() {
			public void set(String content) {
				// Outside an item these four elements set nothing, because the feed has no such
				// fields.
				if (item != null) {
					item.setAge(content);
				}
			}
		});
		put("nationality", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setNationality(content);
				}
			}
		});
		put("height", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setHeight(content);
				}
			}
		});
		put("position", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setPosition(content);
				}
			}
		});
	}

	@Override
	protected TeamPlayersItem newItem() {
		return new TeamPlayersItem(config.categoryAvg);
	}

	@Override
	protected void addItem(TeamPlayersItem item) {
		feed.addItem(item);
	}

	TeamPlayersFeed feed() {
		return feed;
	}
}
