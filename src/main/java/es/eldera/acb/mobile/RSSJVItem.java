/*
 * Holds a game of the mobile feed as strings plus two TeamItem objects, on top of the title, link,
 * date and categories that RSSBase keeps. The constructor passes a category capacity of 0, so the
 * category list stays null until the first addCategory call. The constructor is package-private,
 * so only code in this package creates items, while other code reads and sets their fields.
 */
package es.eldera.acb.mobile;

import es.eldera.acb.utils.rss.RSSBase;

/**
 * A game of the mobile feed (results, TV guide or calendar).
 */
public class RSSJVItem extends RSSBase {

	private String gameId;
	private String competition;
	private String edition;
	private String round;
	private String season;
	private String time;
	private String status;
	private String tv;
	/**
	 * Either team stays null until its setter runs, so check it before reading its name or points.
	 */
	private TeamItem localTeam;
	private TeamItem visitorTeam;

	RSSJVItem() {
		super((byte) 0);
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getCompetition() {
		return competition;
	}

	public void setCompetition(String competition) {
		this.competition = competition;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getRound() {
		return round;
	}

	public void setRound(String round) {
		this.round = round;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTv() {
		return tv;
	}

	public void setTv(String tv) {
		this.tv = tv;
	}

	public TeamItem getLocalTeam() {
		return localTeam;
	}

	public void setLocalTeam(TeamItem localTeam) {
		this.localTeam = localTeam;
	}

	public TeamItem getVisitorTeam() {
		return visitorTeam;
	}

	public void setVisitorTeam(TeamItem visitorTeam) {
		this.visitorTeam = visitorTeam;
	}
}
