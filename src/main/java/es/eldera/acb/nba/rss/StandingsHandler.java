/*
 * Parses a standings RSS document through SAX callbacks into a StandingsFeed. startElement picks a
 * setter from a map keyed by the element's qualified name, characters collects text while a
 * content setter is active, and endElement hands that text to the setter. The item field decides
 * where values go: while it is null, standard RSS fields go to the feed. Between an item's start
 * and end tags, those fields and the espn-prefixed ones go to a new StandingsItem, which is
 * appended to the feed when the item closes. Parsing state lives in instance fields, so an
 * instance serves one document at a time.
 */
package es.eldera.acb.nba.rss;

import android.net.Uri;

import es.eldera.acb.utils.rss.RSSConfig;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class StandingsHandler extends DefaultHandler {
	/**
	 * Marker type for map values; its two subinterfaces decide whether an element is handled from
	 * its attributes or from its text.
	 */
	private interface Setter {
	}
	
	/**
	 * Receives the element's full text once its end tag arrives.
	 */
	private interface ContentSetter extends Setter {
		void set(String content);
	}
	
	/**
	 * Receives the element's attributes at its start tag; no text is buffered for such an element.
	 */
	private interface AttributeSetter extends Setter {
		void set(Attributes attrs);
	}
	
	/**
	 * Supplies the value passed to each new StandingsItem when an item element starts.
	 */
	private final RSSConfig config;

	/**
	 * Qualified name of the element that opens and closes one standings item.
	 */
	private static final String RSS_ITEM = "item";

	/**
	 * The result of the parse; package code reads it directly or through feed().
	 */
	final StandingsFeed feed = new StandingsFeed();
	/**
	 * Item currently being filled; it is null outside item elements, which sends RSS fields to the
	 * feed instead.
	 */
	StandingsItem item;

	/**
	 * Non-null from the start of a content-setter element until its end tag; text is appended only
	 * while both this and setter are set.
	 */
	private StringBuilder buffer;
	/**
	 * Setter of the most recent start tag; every startElement replaces it, with null for names
	 * that are not in the map.
	 */
	private Setter setter;
	/**
	 * Maps each qualified element name to its handler; it is filled once in the constructor and
	 * only read afterwards.
	 */
	private final Map<String, Setter> setters;
	
	/**
	 * A title seen before the first item or between items becomes the feed title; inside an item
	 * it becomes the item title.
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
			// The buffered text is parsed as it is, without trimming, so whitespace around the
			// link in the XML becomes part of the Uri.
			Uri uri = Uri.parse(link);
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
	
	/**
	 * Categories go through add calls, so repeated category elements keep every value, while the
	 * espn setters overwrite on repeats.
	 */
	private final Setter ADD_CATEGORY = new ContentSetter() {
		@Override
		public void set(String category) {
			if (item == null) {
				feed.addCategory(category);
			} else {
				item.addCategory(category);
			}
		}
	};

	StandingsHandler(RSSConfig config) {
		this.config = config;

		// The SET_ fields are initialized before this constructor body runs, so none of these map
		// values is null.
		setters = new HashMap<String, Setter>(8);
		setters.put("title", SET_TITLE);
		setters.put("description", SET_DESCRIPTION);
		setters.put("link", SET_LINK);
		setters.put("category", ADD_CATEGORY);
		setters.put("pubDate", SET_PUBDATE);

		// ESPN related fields
		setters.put("espn:clubhouse", new ContentSetter() {
			@Override
			public void set(String content) {
				// The espn setters have no feed-level target, so their text is dropped outside an
				// item. Keys include the prefix, so they match only when the document uses exactly
				// espn: in its qualified names.
				if (item != null) {
					item.setClubhouse(content);
				}
			}
		});
		
		setters.put("espn:teamAbbrev", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamAbbrev(content);
				}
			}
		});

		setters.put("espn:teamDisplayName", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamDisplayName(content);
				}
			}
		});

		setters.put("espn:teamId", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamId(content);
				}
			}
		});

		setters.put("espn:teamLocation", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamLocation(content);
				}
			}
		});

		setters.put("espn:teamName", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamName(content);
				}
			}
		});

		setters.put("espn:teamNickname", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamNickname(content);
				}
			}
		});

		setters.put("espn:teamLogo", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamLogo(content);
				}
			}
		});

		setters.put("espn:teamColor", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTeamColor(content);
				}
			}
		});
		
		setters.put("espn:rank", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setRank(content);
				}
			}
		});

		setters.put("espn:groupAbbrev", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setGroupAbbrev(content);
				}
			}
		});

		setters.put("espn:groupName", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setGroupName(content);
				}
			}
		});

		setters.put("espn:groupMidsizeName", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setGroupMidsizeName(content);
				}
			}
		});

		setters.put("espn:groupShortName", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setGroupShortName(content);
				}
			}
		});

		setters.put("espn:divisionWinPercent", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setDivisionWinPercent(content);
				}
			}
		});

		setters.put("espn:homeWinPercent", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setHomeWinPercent(content);
				}
			}
		});

		setters.put("espn:conferenceWinPercent", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setConferenceWinPercent(content);
				}
			}
		});

		setters.put("espn:roadWinPercent", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setRoadWinPercent(content);
				}
			}
		});

		setters.put("espn:winPercent", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setWinPercent(content);
				}
			}
		});

		setters.put("espn:avgPointsAgainst", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setAvgPointsAgainst(content);
				}
			}
		});
		
		setters.put("espn:avgPointsFor", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setAvgPointsFor(content);
				}
			}
		});

		setters.put("espn:clincher", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setClincher(content);
				}
			}
		});

		setters.put("espn:divisionLosses", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setDivisionLosses(content);
				}
			}
		});
		
		setters.put("espn:divisionTies", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setDivisionTies(content);
				}
			}
		});
		
		setters.put("espn:divisionWins", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setDivisionWins(content);
				}
			}
		});

		setters.put("espn:gamesBehind", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setGamesBehind(content);
				}
			}
		});

		setters.put("espn:gamesPlayed", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setGamesPlayed(content);
				}
			}
		});
		
		setters.put("espn:homeLosses", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setHomeLosses(content);
				}
			}
		});
		
		setters.put("espn:homeTies", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setHomeTies(content);
				}
			}
		});
		
		setters.put("espn:homeWins", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setHomeWins(content);
				}
			}
		});

		setters.put("espn:conferenceLosses", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setConferenceLosses(content);
				}
			}
		});
		
		setters.put("espn:conferenceTies", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setConferenceTies(content);
				}
			}
		});
		
		setters.put("espn:conferenceWins", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setConferenceWins(content);
				}
			}
		});
		
		setters.put("espn:losses", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setLosses(content);
				}
			}
		});
		
		setters.put("espn:OTLosses", new ContentSetter() {
			@Override
			public void set(String content) {
				// Keys are case-sensitive, so the element must be spelled OTLosses with those
				// capitals to reach this setter.
				if (item != null) {
					item.setOTLosses(content);
				}
			}
		});
		
		setters.put("espn:OTTies", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setOTTies(content);
				}
			}
		});
		
		setters.put("espn:OTWins", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setOTWins(content);
				}
			}
		});
		
		setters.put("espn:playoffSeed", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setPlayoffSeed(content);
				}
			}
		});
		
		setters.put("espn:points", new ContentSetter() {
			@Override
			public void set(String content) {
				// A key must equal the whole qualified name, so espn:points does not catch
				// espn:pointsAgainst or espn:pointsFor, which have their own entries.
				if (item != null) {
					item.setPoints(content);
				}
			}
		});
		
		setters.put("espn:pointsAgainst", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setPointsAgainst(content);
				}
			}
		});
		
		setters.put("espn:pointsFor", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setPointsFor(content);
				}
			}
		});

		setters.put("espn:roadLosses", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setRoadLosses(content);
				}
			}
		});
		
		setters.put("espn:roadTies", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setRoadTies(content);
				}
			}
		});
		
		setters.put("espn:roadWins", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setRoadWins(content);
				}
			}
		});
		
		setters.put("espn:streak", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setStreak(content);
				}
			}
		});
		
		setters.put("espn:ties", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setTies(content);
				}
			}
		});
		
		setters.put("espn:wins", new ContentSetter() {
			@Override
			public void set(String content) {
				if (item != null) {
					item.setWins(content);
				}
			}
		});
	}

	/**
	 * Returns the object being filled, so it holds every item only after the whole document has
	 * been parsed.
	 */
	StandingsFeed feed() {
		return feed;
	}

	@Override
	public void startElement(String nsURI, String localName, String qname,
			Attributes attributes) {
		// Trace for <item><title>Bulls</title></item>: the item start finds no setter and creates
		// the item; the title start finds SET_TITLE and opens a buffer; characters adds Bulls; the
		// title end calls item.setTitle with Bulls and clears the buffer; the item end, with no
		// buffer, adds the item to the feed and resets item to null.
		setter = setters.get(qname);

		if (setter == null) {
			// The body runs once, with break as its early exit. Only an item start tag has work
			// here. Any other unmapped tag is ignored, but because setter is now null it also ends
			// buffering: in <title>A<b>x</b>B</title>, the b start stops collection and the title
			// text is never delivered.
			do {
				if (RSS_ITEM.equals(qname)) {
					item = new StandingsItem(config.categoryAvg);
					break;
				}

				// setter is null and no item will be created,
				// no further action needed for this one.
				break;
			} while (false);
		} else {
			// Attribute setters act at once; content setters get a fresh buffer so that text from
			// an earlier element never leaks in.
			if (setter instanceof AttributeSetter) {
				((AttributeSetter) setter).set(attributes);
			} else {
				buffer = new StringBuilder();
			}
		}
	}

	@Override
	public void endElement(String nsURI, String localName, String qname) {
		// The closing qname is not compared here; pending text goes to the setter of the most
		// recent start tag.
		if (isBuffering()) {
			((ContentSetter) setter).set(buffer.toString());
			// Clearing the buffer lets a following item end tag reach the else branch.
			buffer = null;
		} else {
			if (RSS_ITEM.equals(qname)) {
				// The finished item is appended in document order, and resetting item sends any
				// fields seen before the next item to the feed.
				feed.addItem(item);
				item = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (isBuffering()) {
			// SAX may split one text node across several calls, so the pieces are appended.
			// Whitespace between tags is dropped because nothing is buffering at those points.
			buffer.append(ch, start, length);
		}
	}

	boolean isBuffering() {
		// Both checks are needed: buffer stays set after an unmapped nested start tag, and setter
		// stays set after a content element ends.
		return buffer != null && setter != null;
	}
}
