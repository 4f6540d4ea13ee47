package es.eldera.acb.rss;

import android.net.Uri;

import es.eldera.acb.utils.rss.RSSConfig;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a roster feed: RSS 2.0 items with age, nationality, height and position. Title, description, link, pubDate and category go to
 * the feed outside an item and to the item inside one.
 */
class TeamPlayersHandler extends DefaultHandler {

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
	final TeamPlayersFeed feed = new TeamPlayersFeed();
	TeamPlayersItem item;
	private StringBuilder buffer;
	private ContentSetter setter;
	private final Map<String, ContentSetter> setters = new HashMap<String, ContentSetter>(8);

	TeamPlayersHandler(RSSConfig config) {
		this.config = config;
		setters.put("title", SET_TITLE);
		setters.put("description", SET_DESCRIPTION);
		setters.put("link", SET_LINK);
		setters.put("pubDate", SET_PUBDATE);
		setters.put("category", ADD_CATEGORY);
		setters.put("age", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setAge(content);
				}
			}
		});
		setters.put("nationality", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setNationality(content);
				}
			}
		});
		setters.put("height", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setHeight(content);
				}
			}
		});
		setters.put("position", new ContentSetter() {
			public void set(String content) {
				if (item != null) {
					item.setPosition(content);
				}
			}
		});
	}

	TeamPlayersFeed feed() {
		return feed;
	}

	@Override
	public void startElement(String nsURI, String localName, String qname, Attributes attributes) {
		setter = setters.get(qname);
		if (setter == null) {
			if (RSS_ITEM.equals(qname)) {
				item = new TeamPlayersItem(config.categoryAvg);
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
