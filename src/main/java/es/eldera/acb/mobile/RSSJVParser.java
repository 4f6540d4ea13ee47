package es.eldera.acb.mobile;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses the mobile feed; with isHorariosTV, the TV guide, whose items keep only team IDs.
 */
public class RSSJVParser {

	private final boolean isHorariosTV;

	public RSSJVParser() {
		this(false);
	}

	public RSSJVParser(boolean isHorariosTV) {
		this.isHorariosTV = isHorariosTV;
	}

	public RSSJVFeed parse(InputStream in) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		RSSJVHandler handler = new RSSJVHandler(isHorariosTV);
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
		return handler.feed();
	}
}
