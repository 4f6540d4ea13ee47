/*
 * Parses a roster feed in one SAX pass with a fresh TeamPlayersHandler and returns the roster it
 * built. Each call makes its own handler, so no parsing state is shared between calls.
 */
package es.eldera.acb.rss;

import es.eldera.acb.utils.rss.RSSConfig;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses the roster feed of a team.
 */
public class TeamPlayersParser {

	public TeamPlayersFeed parse(InputStream in) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		TeamPlayersHandler handler = new TeamPlayersHandler(new RSSConfig());
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
		return handler.feed();
	}
}
