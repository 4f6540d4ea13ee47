/*
 * SAX handler that turns a live-games XML document into a EuroLiveFeed. Each "game" element opens
 * a new EuroLiveItem, and child elements whose names are keys in the setters map have their text
 * collected into a buffer. When such an element ends, the text goes to the matching strategy,
 * which writes one item field. Closing "game" appends the item to the feed and clears it.
 * Per-parse state lives in item, buffer and setter, so one instance serves one document; call
 * feed() once parsing has finished.
 */
package es.eldera.acb.euroleague.rss;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class EuroLiveHandler extends DefaultHandler {

	private static final String RSS_ITEM = "game";

	/**
	 * Filled during parsing; feed() returns this same instance.
	 */
	final EuroLiveFeed feed = new EuroLiveFeed();
	EuroLiveItem item;
	private StringBuilder buffer;
	private Setter setter;

	/**
	 * Interfaz base para las subinterfaces de la implementación del patrón
	 * <code>Strategy</code>.
	 */
	private interface Setter {
	}

	/**
	 * Interfaz que representa la estrategia para introducir los atributos en
	 * una entidad.
	 */
	private interface AttributeSetter extends Setter {
		void set(Attributes attributes);
	}

	/**
	 * Interfaz que representa la estrategia para introducir la información
	 * ténica en una entidad.
	 */
	private interface ContentSetter extends Setter {
		void set(String content);
	}

	/**
	 * Maps an element's qualified name to the strategy that stores its text; startElement looks
	 * names up here, so a tag missing from the map adds no field.
	 */
	private final Map<String, Setter> setters = new HashMap<String, Setter>(8);

	EuroLiveHandler() {
		setters.put("idgame", new ContentSetter() {
			@Override
			public void set(String content) {
				// Text seen outside a game element finds no item and is dropped.
				if (item != null) {
					item.setIdGame(content);
				}
			}
		});
		
		setters.put("homepts", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setHomePts(content);
				}
			}
		});
		
		setters.put("awaypts", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setAwayPts(content);
				}
			}
		});
		
		setters.put("minute", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setMinute(content);
				}
			}
		});
		
		setters.put("status", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setStatus(content);
				}
			}
		});
		
		setters.put("hour", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setHour(content);
				}
			}
		});
		
		setters.put("team1", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeam1(content);
				}
			}
		});
		
		setters.put("team2", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeam2(content);
				}
			}
		});
		
		setters.put("liveUrl", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setLiveUrl(content);
				}
			}
		});
		
		setters.put("stat", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setStat(content);
				}
			}
		});
		
		setters.put("date", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setDate(content);
				}
			}
		});
		
	}

	/**
	 * Retorna la feed parseada por este <code>Handler</code>.
	 * 
	 * @return la feed parseada.
	 */
	EuroLiveFeed feed() {
		return feed;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String nsURI, String localName, String qname,
			Attributes attributes) {
		// The lookup result is kept in the field so that endElement and characters know which
		// strategy the current text belongs to.
		setter = setters.get(qname);

		if (setter == null) {
			if (RSS_ITEM.equals(qname)) {
				item = new EuroLiveItem();
			}
		} else if (setter instanceof AttributeSetter) {
			((AttributeSetter) setter).set(attributes);
		} else {
			// A fresh buffer per element keeps text from the previous field out of this one;
			// characters may deliver the text in several chunks, which are appended here.
			buffer = new StringBuilder();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String nsURI, String localName, String qname) {
		// For example, <homepts>78</homepts> leaves "78" in the buffer, so the homepts strategy
		// calls setHomePts("78"); nulling the buffer afterwards stops further text from being
		// collected.
		if (isBuffering()) {
			((ContentSetter) setter).set(buffer.toString());
			buffer = null;
		} else if (RSS_ITEM.equals(qname)) {
			feed.addItem(item);
			item = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (isBuffering()) {
			buffer.append(ch, start, length);
		}
	}

	/**
	 * Estado del buffer de caracteres.
	 * 
	 * @return <code>true</code> si se está obteniendo información técnica.
	 */
	boolean isBuffering() {
		return buffer != null && setter != null;
	}
}
