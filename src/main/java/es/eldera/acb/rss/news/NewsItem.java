package es.eldera.acb.rss.news;

import es.eldera.acb.utils.rss.RSSBase;

/**
 * A news item of the ACB feed: title, description, link and publication date.
 */
public class NewsItem extends RSSBase {

	NewsItem(byte categoryCapacity) {
		super(categoryCapacity);
	}
}
