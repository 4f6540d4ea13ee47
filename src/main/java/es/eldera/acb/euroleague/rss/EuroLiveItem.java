/*
 * Holds one game of the Euroleague live-score feed as plain strings that are filled through its
 * setters. Every value, points and minute included, is kept as the raw feed text, so nothing is
 * parsed or checked here. idGame is the only field that has a getter.
 */
package es.eldera.acb.euroleague.rss;

/**
 * A game of the Euroleague live-score feed.
 */
public class EuroLiveItem {

	private String idGame;
	/**
	 * Because points stay strings, an empty or non-numeric score is kept exactly as given.
	 */
	private String homePts;
	private String awayPts;
	private String minute;
	private String status;
	private String hour;
	private String team1;
	private String team2;
	private String liveUrl;
	private String stat;
	private String date;

	public String getIdGame() {
		return idGame;
	}

	public void setIdGame(String idGame) {
		this.idGame = idGame;
	}

	public void setHomePts(String homePts) {
		this.homePts = homePts;
	}

	public void setAwayPts(String awayPts) {
		this.awayPts = awayPts;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public void setTeam1(String team1) {
		this.team1 = team1;
	}

	public void setTeam2(String team2) {
		this.team2 = team2;
	}

	public void setLiveUrl(String liveUrl) {
		this.liveUrl = liveUrl;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
