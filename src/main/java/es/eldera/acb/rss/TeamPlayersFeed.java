package es.eldera.acb.rss;

import es.eldera.acb.utils.rss.RSSBase;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The roster of a team: its players and its coach.
 */
public class TeamPlayersFeed extends RSSBase {

	private final List<TeamPlayersItem> items = new LinkedList<TeamPlayersItem>();

	TeamPlayersFeed() {
		super((byte) 0);
	}

	public List<TeamPlayersItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	void addItem(TeamPlayersItem item) {
		items.add(item);
	}
}
