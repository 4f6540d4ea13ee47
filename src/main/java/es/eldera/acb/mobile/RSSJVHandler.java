/*
 * SAX handler that builds an RSSJVFeed from an RSS document extended with match data. Elements
 * named in the setters map have their text buffered and passed to a strategy when they close. The
 * item, localTeam and visitorTeam elements instead open objects that are attached on close: team
 * objects to the current item, and items to the feed. Title, description, link and pubDate go to
 * the feed while no item is open and to the item otherwise. State lives in fields, so an instance
 * parses one document.
 */
package es.eldera.acb.mobile;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class RSSJVHandler extends DefaultHandler {

	private static final String RSS_ITEM = "item";

	/**
	 * A channel-level title arrives before the first item, while item is still null, so it lands
	 * on the feed.
	 */
	private final Setter SET_TITLE = new ContentSetter() {
		@Override
		public void set(String title) {
			if (item == null) {
				feed.setTitle(title);
			} else {
				item.setTitle(title);
			}
		}
	};

	private final Setter SET_DESCRIPTION = new ContentSetter() {
		@Override
		public void set(String description) {
			if (item == null) {
				feed.setDescription(description);
			} else {
				item.setDescription(description);
			}
		}
	};

	private final Setter SET_LINK = new ContentSetter() {
		@Override
		public void set(String link) {
			// The text is parsed into an Android Uri before it is stored, for both feed and item.
			final Uri uri = Uri.parse(link);

			if (item == null) {
				feed.setLink(uri);
			} else {
				item.setLink(uri);
			}
		}
	};

	private final Setter SET_PUBDATE = new ContentSetter() {
		@Override
		public void set(String pubDate) {
			if (item == null) {
				feed.setPubDate(pubDate);
			} else {
				item.setPubDate(pubDate);
			}
		}
	};

	final RSSJVFeed feed = new RSSJVFeed();
	RSSJVItem item;
	TeamItem localTeam;
	TeamItem visitorTeam;
	private StringBuilder buffer;
	private Setter setter;

	/**
	 * Interfaz base para las subinterfaces de la implementación del patrón
	 * <code>Strategy</code>.
	 */
	private interface Setter {
	}

	/**
	 * Interfaz que representa la estrategia para introducir la información
	 * ténica en una entidad.
	 */
	private interface ContentSetter extends Setter {
		void set(String content);
	}

	private final Map<String, Setter> setters = new HashMap<String, Setter>(8);

	RSSJVHandler() {
		this(false);
	}

	/**
	 * When isHorariosTV is true, an ID inside an item is never taken as the game id, only as a
	 * team id.
	 */
	RSSJVHandler(final boolean isHorariosTV) {
		super();

		setters.put("title", SET_TITLE);
		setters.put("description", SET_DESCRIPTION);
		setters.put("link", SET_LINK);
		setters.put("pubDate", SET_PUBDATE);
		setters.put("ID", new ContentSetter() {
			@Override
			public void set(String content) {
				// Fills the first empty slot in order: game id, then the open local team, then the
				// open visitor team. For <item><ID>7</ID><localTeam><ID>3</ID>, the game id
				// becomes 7 and the local team id becomes 3; with isHorariosTV set, that first ID
				// is dropped because no team is open yet.
				if (item != null && item.getGameId() == null && !isHorariosTV) {
					item.setGameId(content);
				} else if (localTeam != null && localTeam.getId() == null) {
					localTeam.setId(content);
				} else if (visitorTeam != null && visitorTeam.getId() == null) {
					visitorTeam.setId(content);
				}
			}
		});
		setters.put("competition", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setCompetition(content);
				}
			}
		});
		setters.put("edition", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setEdition(content);
				}
			}
		});
		setters.put("round", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setRound(content);
				}
			}
		});
		setters.put("season", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setSeason(content);
				}
			}
		});
		setters.put("time", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTime(content);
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

		setters.put("TV", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTv(content);
				}
			}
		});

		setters.put("name", new ContentSetter() {
			@Override
			public void set(String content) {
				// The local team wins while it is open; it is nulled when its element closes, so
				// later name tags reach the visitor team.
				if (localTeam != null) {
					localTeam.setName(content);
				} else if (visitorTeam != null) {
					visitorTeam.setName(content);
				}
			}
		});

		setters.put("points", new ContentSetter() {
			@Override
			public void set(String content) {
				if (localTeam != null) {
					localTeam.setPoints(content);
				} else if (visitorTeam != null) {
					visitorTeam.setPoints(content);
				}
			}
		});
		
		setters.put("image", new ContentSetter() {
			@Override
			public void set(String content) {
				if (localTeam != null) {
					localTeam.setImage(content);
				} else if (visitorTeam != null) {
					visitorTeam.setImage(content);
				}
			}
		});
	}

	/**
	 * Retorna la feed parseada por este <code>Handler</code>.
	 * 
	 * @return la feed parseada.
	 */
	RSSJVFeed feed() {
		return feed;
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String nsURI, String localName, String qname,
			Attributes attributes) {
		// Only mapped names start buffering; item, localTeam and visitorTeam are containers that
		// create objects instead.
		setter = setters.get(qname);

		if (setter == null) {
			if (RSS_ITEM.equals(qname)) {
				item = new RSSJVItem();
			} else if ("localTeam".equals(qname)) {
				localTeam = new TeamItem();
			} else if ("visitorTeam".equals(qname)) {
				visitorTeam = new TeamItem();
			}
		} else {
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
		if (isBuffering()) {
			((ContentSetter) setter).set(buffer.toString());
			buffer = null;
		} else if (RSS_ITEM.equals(qname)) {
			// The item is appended even if none of its fields were set; clearing it sends later
			// title-like tags back to the feed.
			feed.addItem(item);
			item = null;
		} else if ("localTeam".equals(qname)) {
			// Attaches the finished team to the enclosing item and clears it, so the next name,
			// points or image tag targets the other team.
			item.setLocalTeam(localTeam);
			localTeam = null;
		} else if ("visitorTeam".equals(qname)) {
			item.setVisitorTeam(visitorTeam);
			visitorTeam = null;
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
