/*
 * Parses the news feed in one SAX pass with a new NewsHandler and returns the NewsFeed it filled;
 * parser and I/O errors reach the caller.
 */
package es.eldera.acb.rss.news;

import es.eldera.acb.utils.rss.RSSConfig;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses the ACB news feed.
 */
public class NewsParser {

	public NewsFeed parse(InputStream in) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		NewsHandler handler = new NewsHandler(new RSSConfig());
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
		return handler.feed();
	}
}
