package es.eldera.acb.utils.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields common to an RSS feed and its items: title, description, link, publication date and
 * categories.
 */
public abstract class RSSBase {

	private final byte categoryCapacity;
	private String title;
	private String description;
	private Uri link;
	private String pubDate;
	private List<String> categories;

	protected RSSBase(byte categoryCapacity) {
		this.categoryCapacity = categoryCapacity;
		// With capacity 0 the list is made on the first category.
		categories = categoryCapacity == 0 ? null : new ArrayList<String>(categoryCapacity);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Uri getLink() {
		return link;
	}

	public void setLink(Uri link) {
		this.link = link;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public void addCategory(String category) {
		if (categories == null) {
			categories = new ArrayList<String>(categoryCapacity == 0 ? 3 : categoryCapacity);
		}
		categories.add(category);
	}

	public List<String> getCategories() {
		return categories;
	}
}
