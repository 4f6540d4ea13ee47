package es.eldera.acb.nba.rss;

import es.eldera.acb.utils.rss.RSSConfig;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses the NBA standings feed, whose item elements keep their espn: prefix.
 */
public class StandingsParser {

	public StandingsFeed parse(InputStream in) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		StandingsHandler handler = new StandingsHandler(new RSSConfig());
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
		return handler.feed();
	}
}
