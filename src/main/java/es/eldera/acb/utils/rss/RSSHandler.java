package es.eldera.acb.utils.rss;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an RSS 2.0 feed. Title, description, link, pubDate and category go to the feed
 * outside an item and to the item inside one; a subclass makes the items, keeps them, and adds
 * the setters of its own elements.
 */
public abstract class RSSHandler<I extends RSSBase> extends DefaultHandler {

	private static final String RSS_ITEM = "item";

	protected interface ContentSetter {
		void set(String content);
	}

	private final RSSBase feed;
	protected I item;
	private StringBuilder buffer;
	private ContentSetter setter;
	private final Map<String, ContentSetter> setters = new HashMap<String, ContentSetter>(12);

	protected RSSHandler(RSSBase feed) {
		this.feed = feed;
		setters.put("title", new ContentSetter() {
			public void set(String title) {
				target().setTitle(title);
			}
		});
		setters.put("description", new ContentSetter() {
			public void set(String description) {
				target().setDescription(description);
			}
		});
		setters.put("link", new ContentSetter() {
			public void set(String link) {
				target().setLink(Uri.parse(link));
			}
		});
		setters.put("pubDate", new ContentSetter() {
			public void set(String pubDate) {
				target().setPubDate(pubDate);
			}
		});
		setters.put("category", new ContentSetter() {
			public void set(String category) {
				target().addCategory(category);
			}
		});
	}

	private RSSBase target() {
		return item == null ? feed : item;
	}

	/** Adds the setter of an element of the subclass's items. */
	protected void put(String element, ContentSetter contentSetter) {
		setters.put(element, contentSetter);
	}

	protected abstract I newItem();

	protected abstract void addItem(I item);

	@Override
	public void startElement(String nsURI, String localName, String qname, Attributes attributes) {
		setter = setters.get(qname);
		if (setter == null) {
			if (RSS_ITEM.equals(qname)) {
				item = newItem();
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
			addItem(item);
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
