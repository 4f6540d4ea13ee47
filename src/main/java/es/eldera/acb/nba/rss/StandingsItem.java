/*
 * Holds one team's row from the standings feed: the base RSS fields from RSSBase plus a text field
 * for each espn element that the handler maps. Each value is stored as the handler delivers it,
 * untrimmed and unparsed, and stays null when the item lacked that element. The handler fills an
 * item through the setters while its item element is open and then appends it to the feed.
 */
package es.eldera.acb.nba.rss;

import es.eldera.acb.utils.rss.RSSBase;

public class StandingsItem extends RSSBase {
	/**
	 * Team identity fields, filled from espn:clubhouse and the espn:team elements.
	 */
	private String clubhouse;
	private String teamAbbrev;
	private String teamDisplayName;
	private String teamId;
	private String teamLocation;
	private String teamName;
	private String teamNickname;
	private String teamLogo;
	private String teamColor;
	/**
	 * Filled from espn:rank and the espn:group elements.
	 */
	private String rank;
	private String groupAbbrev;
	private String groupName;
	private String groupMidsizeName;
	private String groupShortName;
	/**
	 * Kept as the feed's text; callers that need numbers must parse them and handle null when the
	 * element was absent.
	 */
	private String divisionWinPercent;
	private String homeWinPercent;
	private String conferenceWinPercent;
	private String roadWinPercent;
	private String winPercent;
	private String avgPointsAgainst;
	private String avgPointsFor;
	private String clincher;
	/**
	 * Win, loss and tie counts for each split, again as raw text from the matching espn elements.
	 */
	private String divisionLosses;
	private String divisionTies;
	private String divisionWins;
	private String gamesBehind;
	private String gamesPlayed;
	private String homeLosses;
	private String homeTies;
	private String homeWins;
	private String conferenceLosses;
	private String conferenceTies;
	private String conferenceWins;
	private String losses;
	/**
	 * These names start with capitals to match the espn:OTLosses, espn:OTTies and espn:OTWins
	 * element names.
	 */
	private String OTLosses;
	private String OTTies;
	private String OTWins;
	private String playoffSeed;
	private String points;
	private String pointsAgainst;
	private String pointsFor;
	private String roadLosses;
	private String roadTies;
	private String roadWins;
	private String streak;
	private String ties;
	private String wins;
	
	/**
	 * Public constructor for an item that carries only a title; the title is stored through
	 * RSSBase after the base constructor has run.
	 */
	public StandingsItem(String title) {
		super((byte) 0);
		super.setTitle(title);
	}
	
	/**
	 * Package-private, so only code in this package creates items this way; the argument goes
	 * unchanged to the base constructor.
	 */
	StandingsItem(byte categoryCapacity) {
		super(categoryCapacity);
	}

	/**
	 * Returns null when the parsed item had no espn:clubhouse element, since only that element
	 * triggers the setter during parsing.
	 */
	public String getClubhouse() {
		return this.clubhouse;
	}

	/**
	 * Each setter overwrites, so if an item repeats an element the last occurrence wins; the value
	 * is the handler's buffered text, not trimmed.
	 */
	public void setClubhouse(String clubhouse) {
		this.clubhouse = clubhouse;
	}

	public String getTeamAbbrev() {
		return teamAbbrev;
	}

	public void setTeamAbbrev(String teamAbbrev) {
		this.teamAbbrev = teamAbbrev;
	}

	public String getTeamDisplayName() {
		return teamDisplayName;
	}

	public void setTeamDisplayName(String teamDisplayName) {
		this.teamDisplayName = teamDisplayName;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getTeamLocation() {
		return teamLocation;
	}

	public void setTeamLocation(String teamLocation) {
		this.teamLocation = teamLocation;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getTeamNickname() {
		return teamNickname;
	}

	public void setTeamNickname(String teamNickname) {
		this.teamNickname = teamNickname;
	}

	public String getTeamLogo() {
		return teamLogo;
	}

	public void setTeamLogo(String teamLogo) {
		this.teamLogo = teamLogo;
	}

	public String getTeamColor() {
		return teamColor;
	}

	public void setTeamColor(String teamColor) {
		this.teamColor = teamColor;
	}

	/**
	 * Rank stays a string, and comparing two ranks as strings puts 10 before 9, so parse them
	 * before sorting.
	 */
	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getGroupAbbrev() {
		return groupAbbrev;
	}

	public void setGroupAbbrev(String groupAbbrev) {
		this.groupAbbrev = groupAbbrev;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupMidsizeName() {
		return groupMidsizeName;
	}

	public void setGroupMidsizeName(String groupMidsizeName) {
		this.groupMidsizeName = groupMidsizeName;
	}

	public String getGroupShortName() {
		return groupShortName;
	}

	public void setGroupShortName(String groupShortName) {
		this.groupShortName = groupShortName;
	}

	public String getDivisionWinPercent() {
		return divisionWinPercent;
	}

	public void setDivisionWinPercent(String divisionWinPercent) {
		this.divisionWinPercent = divisionWinPercent;
	}

	public String getHomeWinPercent() {
		return homeWinPercent;
	}

	public void setHomeWinPercent(String homeWinPercent) {
		this.homeWinPercent = homeWinPercent;
	}

	public String getConferenceWinPercent() {
		return conferenceWinPercent;
	}

	public void setConferenceWinPercent(String conferenceWinPercent) {
		this.conferenceWinPercent = conferenceWinPercent;
	}

	public String getRoadWinPercent() {
		return roadWinPercent;
	}

	public void setRoadWinPercent(String roadWinPercent) {
		this.roadWinPercent = roadWinPercent;
	}

	public String getWinPercent() {
		return winPercent;
	}

	public void setWinPercent(String winPercent) {
		this.winPercent = winPercent;
	}

	public String getAvgPointsAgainst() {
		return avgPointsAgainst;
	}

	public void setAvgPointsAgainst(String avgPointsAgainst) {
		this.avgPointsAgainst = avgPointsAgainst;
	}

	public String getAvgPointsFor() {
		return avgPointsFor;
	}

	public void setAvgPointsFor(String avgPointsFor) {
		this.avgPointsFor = avgPointsFor;
	}

	public String getClincher() {
		return clincher;
	}

	public void setClincher(String clincher) {
		this.clincher = clincher;
	}

	public String getDivisionLosses() {
		return divisionLosses;
	}

	public void setDivisionLosses(String divisionLosses) {
		this.divisionLosses = divisionLosses;
	}

	public String getDivisionTies() {
		return divisionTies;
	}

	public void setDivisionTies(String divisionTies) {
		this.divisionTies = divisionTies;
	}

	public String getDivisionWins() {
		return divisionWins;
	}

	public void setDivisionWins(String divisionWins) {
		this.divisionWins = divisionWins;
	}

	/**
	 * No conversion happens, so whatever text the feed uses for this value reaches the caller
	 * unchanged.
	 */
	public String getGamesBehind() {
		return gamesBehind;
	}

	public void setGamesBehind(String gamesBehind) {
		this.gamesBehind = gamesBehind;
	}

	public String getGamesPlayed() {
		return gamesPlayed;
	}

	public void setGamesPlayed(String gamesPlayed) {
		this.gamesPlayed = gamesPlayed;
	}

	public String getHomeLosses() {
		return homeLosses;
	}

	public void setHomeLosses(String homeLosses) {
		this.homeLosses = homeLosses;
	}

	public String getHomeTies() {
		return homeTies;
	}

	public void setHomeTies(String homeTies) {
		this.homeTies = homeTies;
	}

	public String getHomeWins() {
		return homeWins;
	}

	public void setHomeWins(String homeWins) {
		this.homeWins = homeWins;
	}

	public String getConferenceLosses() {
		return conferenceLosses;
	}

	public void setConferenceLosses(String conferenceLosses) {
		this.conferenceLosses = conferenceLosses;
	}

	public String getConferenceTies() {
		return conferenceTies;
	}

	public void setConferenceTies(String conferenceTies) {
		this.conferenceTies = conferenceTies;
	}

	public String getConferenceWins() {
		return conferenceWins;
	}

	public void setConferenceWins(String conferenceWins) {
		this.conferenceWins = conferenceWins;
	}

	public String getLosses() {
		return losses;
	}

	public void setLosses(String losses) {
		this.losses = losses;
	}

	public String getOTLosses() {
		return OTLosses;
	}

	public void setOTLosses(String oTLosses) {
		// The parameter differs from the field only in case, so the bare name on the left is the
		// field.
		OTLosses = oTLosses;
	}

	public String getOTTies() {
		return OTTies;
	}

	public void setOTTies(String oTTies) {
		OTTies = oTTies;
	}

	public String getOTWins() {
		return OTWins;
	}

	public void setOTWins(String oTWins) {
		OTWins = oTWins;
	}

	public String getPlayoffSeed() {
		return playoffSeed;
	}

	public void setPlayoffSeed(String playoffSeed) {
		this.playoffSeed = playoffSeed;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getPointsAgainst() {
		return pointsAgainst;
	}

	public void setPointsAgainst(String pointsAgainst) {
		this.pointsAgainst = pointsAgainst;
	}

	public String getPointsFor() {
		return pointsFor;
	}

	public void setPointsFor(String pointsFor) {
		this.pointsFor = pointsFor;
	}

	public String getRoadLosses() {
		return roadLosses;
	}

	public void setRoadLosses(String roadLosses) {
		this.roadLosses = roadLosses;
	}

	public String getRoadTies() {
		return roadTies;
	}

	public void setRoadTies(String roadTies) {
		this.roadTies = roadTies;
	}

	public String getRoadWins() {
		return roadWins;
	}

	public void setRoadWins(String roadWins) {
		this.roadWins = roadWins;
	}

	public String getStreak() {
		return streak;
	}

	public void setStreak(String streak) {
		this.streak = streak;
	}

	public String getTies() {
		return ties;
	}

	public void setTies(String ties) {
		this.ties = ties;
	}

	/**
	 * Like the other count getters this returns text; Integer.parseInt throws on surrounding
	 * whitespace such as " 5", so trim first.
	 */
	public String getWins() {
		return wins;
	}

	public void setWins(String wins) {
		this.wins = wins;
	}
}
