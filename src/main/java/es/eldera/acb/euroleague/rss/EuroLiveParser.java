/*
 * Runs one SAX pass over the stream with a new EuroLiveHandler and returns the feed that handler
 * built; parser and I/O errors reach the caller.
 */
package es.eldera.acb.euroleague.rss;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses the Euroleague live-score feed.
 */
public class EuroLiveParser {

	public EuroLiveFeed parse(InputStream in) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		EuroLiveHandler handler = new EuroLiveHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
		return handler.feed();
	}
}
