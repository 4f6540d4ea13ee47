package es.eldera.acb.utils.rss;

/**
 * Parser settings: the expected number of categories of an item.
 */
public class RSSConfig {

	public final byte categoryAvg = 3;
}
