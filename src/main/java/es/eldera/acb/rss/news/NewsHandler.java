package es.eldera.acb.rss.news;

import android.net.Uri;

import es.eldera.acb.utils.rss.RSSConfig;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the RSS 2.0 news feed. Title, description, link, pubDate and category go to
 * the feed outside an item and to the item inside one.
 */
class NewsHandler extends DefaultHandler {

	private static final String RSS_ITEM = "item";

	private interface ContentSetter {
		void set(String content);
	}

	private final ContentSetter SET_TITLE = new ContentSetter() {
		public void set(String title) {
			if (item == null) {
				feed.setTitle(title);
			} else {
				item.setTitle(title);
			}
		}
	};

	private final ContentSetter SET_DESCRIPTION = new ContentSetter() {
		public void set(String description) {
			if (item == null) {
				feed.setDescription(description);
			} else {
				item.setDescription(description);
			}
		}
	};

	private final ContentSetter SET_LINK = new ContentSetter() {
		public void set(String link) {
			final Uri uri = Uri.parse(link);
			if (item == null) {
				feed.setLink(uri);
			} else {
				item.setLink(uri);
			}
		}
	};

	private final ContentSetter SET_PUBDATE = new ContentSetter() {
		public void set(String pubDate) {
			if (item == null) {
				feed.setPubDate(pubDate);
			} else {
				item.setPubDate(pubDate);
			}
		}
	};

	private final ContentSetter ADD_CATEGORY = new ContentSetter() {
		public void set(String category) {
			if (item == null) {
				feed.addCategory(category);
			} else {
				item.addCategory(category);
			}
		}
	};

	private final RSSConfig config;
	final NewsFeed feed = new NewsFeed();
	NewsItem item;
	private StringBuilder buffer;
	private ContentSetter setter;
	private final Map<String, ContentSetter> setters = new HashMap<String, ContentSetter>(8);

	NewsHandler(RSSConfig config) {
		this.config = config;
		setters.put("title", SET_TITLE);
		setters.put("description", SET_DESCRIPTION);
		setters.put("link", SET_LINK);
		setters.put("pubDate", SET_PUBDATE);
		setters.put("category", ADD_CATEGORY);
	}

	NewsFeed feed() {
		return feed;
	}

	@Override
	public void startElement(String nsURI, String localName, String qname, Attributes attributes) {
		setter = setters.get(qname);
		if (setter == null) {
			if (RSS_ITEM.equals(qname)) {
				item = new NewsItem(config.categoryAvg);
			}
		} else {
			buffer = new StringBuilder();
		}
	}

	@Override
	public void endElement(String nsURI, String localName, String qname) {
		if (isBuffering()) {
			setter.set(buffer.toString());
			buffer = null;
		} else if (RSS_ITEM.equals(qname)) {
			feed.addItem(item);
			item = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (isBuffering()) {
			buffer.append(ch, start, length);
		}
	}

	boolean isBuffering() {
		return buffer != null && setter != null;
	}
}
