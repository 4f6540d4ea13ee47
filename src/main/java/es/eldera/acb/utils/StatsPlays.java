/*
 * Builds the feed request for one game, downloads its JavaScript text, and pulls pieces out of
 * that text with regular expressions: a version string, a numeric code list, the match_info
 * object, each play object keyed by its id, and the play ids in text order. populateStats then
 * walks the ordered ids, skips ids already in the caller's map of known plays, and for each new
 * play updates team and player counters inside matchInfo in place and annotates the play itself
 * with score or playerData. The ids it handled are returned in order, the same shape addToCodeList
 * appends, as integers, to the end of a code list. Every method is static and the only shared
 * state is the compiled patterns.
 */
package es.eldera.acb.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error codes used unqualified in the catch blocks come from IMessageCodes, which the class
 * implements; each extractor turns any exception into a JVException carrying DATA_INVALID_FORMAT.
 */
public class StatsPlays implements IMessageCodes
{
	public static final String JV_BETA_FEEDER_URL = "http://jvfeeder.acb.com/feeder/data.js";

	/**
	 * Key and value may each be quoted with ' or ", and the lazy group stops at the first closing
	 * quote, so 'version': "42" yields 42.
	 */
	private static final Pattern patternVersion = Pattern.compile("['\"]version['\"]:\\s*['\"](.+?)['\"]");
	/**
	 * DOTALL lets .+ cross line breaks, and because it is greedy the captured bracket is the last
	 * run of digits, commas and whitespace enclosed in [ ] anywhere after "code_list".
	 */
	private static final Pattern patternCodelist = Pattern.compile("\"code_list\".+(\\[(\\d+[,\\s]*)+\\])", Pattern.DOTALL);
	/**
	 * Without DOTALL the object must sit on one line; [^{]+ skips to the first brace after the key
	 * and the greedy group runs to the last } on that line.
	 */
	private static final Pattern patternMatchInfo = Pattern.compile("\"match_info\"[^\\{]+(\\{.+\\})");
	/**
	 * Each find matches within one line: group 1 is the quoted id inside r["..."] and group 2 a
	 * {...} span ending at the last } on that line.
	 */
	private static final Pattern patternPlays = Pattern.compile("r\\[\"(\\d+)\".+(\\{.+\\})");
	/**
	 * An id counts only when "insert" follows it later on the same line; matches come back in text
	 * order.
	 */
	private static final Pattern patternPlaysOrder = Pattern.compile("r\\[\"(\\d+)\".+insert");

	public static String getDatosJornada(Game game, String version) throws JVException
	{
		try {
			// Drops the first eight characters of jornada, which throws if it is shorter; that
			// exception is wrapped as PAGE_GAMES_NOT_AVAILABLE like any other failure here.
			String partido = "/jugadas" + game.jornada.substring(8);
			// Keeps everything up to and including the last slash and puts idGame in place of the
			// final segment, so "/jugadas/x/y" becomes "/jugadas/x/" + idGame.
			partido = partido.substring(0, partido.lastIndexOf("/") + 1) + game.idGame;
			String response;
			HttpHelper httpHelper = new HttpHelper();
			// The timestamp makes each request URL distinct, and the feed path's own "?version="
			// is written as %3F and %3D so it stays inside the paths[0] value instead of starting
			// new parameters.
			String urlBeta = JV_BETA_FEEDER_URL + "?rand=" + System.currentTimeMillis() + "&paths[0]=/feeder" + partido + "/feed.js%3Fversion%3D";
			// With a null or empty version the URL simply ends in "version=".
			if (version != null && !version.equals(""))
				urlBeta += version;
			response = httpHelper.performGet(urlBeta);
			return response;
		} catch (Exception ex) {
			throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
		}
	}

	public static String extractVersion(String javascript) throws JVException
	{
		String version = null;
		try {
			Matcher matcher = patternVersion.matcher(javascript);
			// Returns null when no version key is found; only matcher errors, such as a null
			// input, become a JVException.
			if (matcher.find())
				version = matcher.group(1);
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return version;
	}

	public static JSONArray extractCodeList(String javascript) throws JVException
	{
		JSONArray array;
		try {
			Matcher matcher = patternCodelist.matcher(javascript);
			// No match gives null rather than an empty array; a null passed on to addToCodeList
			// fails there with DATA_INVALID_FORMAT.
			if (matcher.find()) {
				String codeList = matcher.group(1);
				array = new JSONArray(codeList);
			} else
				array = null;
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return array;
	}

	public static void addToCodeList(JSONArray codelist, ArrayList<String> playsIdOrdered) throws JVException
	{
		try {
			// Writing at explicit indices from the starting length keeps the ids in order after
			// the existing entries: for a list of length 5 and ids "7","9", 7 goes to index 5 and
			// 9 to index 6.
			int codeListLength = codelist.length();
			// A non-numeric id throws NumberFormatException, wrapped as DATA_INVALID_FORMAT, and
			// any ids appended before it stay in the list.
			for (String playId : playsIdOrdered)
				codelist.put(codeListLength++, Integer.parseInt(playId));
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
	}

	public static JSONObject extractMatchInfo(String javascript) throws JVException
	{
		JSONObject object;
		try {
			Matcher matcher = patternMatchInfo.matcher(javascript);
			// A missing match_info yields null, while a span that is not valid JSON throws.
			if (matcher.find()) {
				String matchInfo = matcher.group(1);
				object = new JSONObject(matchInfo);
			} else
				object = null;
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return object;
	}

	public static Hashtable<String, JSONObject> extractPlays(String javascript) throws JVException
	{
		Hashtable<String, JSONObject> plays = new Hashtable<String, JSONObject>();
		try {
			Matcher matcher = patternPlays.matcher(javascript);
			// A repeated id overwrites the earlier entry, so the last occurrence in the text wins.
			while (matcher.find())
				plays.put(matcher.group(1), new JSONObject(matcher.group(2)));
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return plays;
	}

	public static ArrayList<String> extractPlaysIdsOrdered(String javascript) throws JVException
	{
		ArrayList<String> plays = new ArrayList<String>();
		try {
			Matcher matcher = patternPlaysOrder.matcher(javascript);
			while (matcher.find())
				plays.add(matcher.group(1));
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return plays;
	}

	/**
	 * plays is only read, as the set of ids already handled; the play objects from extractPlays
	 * and the team and player objects inside matchInfo are modified in place, and the returned
	 * list holds the processed ids in orderIds order.
	 */
	public static ArrayList<String> populateStats(JSONObject matchInfo, Hashtable<String, JSONObject> plays, ArrayList<String> orderIds, Hashtable<String, JSONObject> extractPlays) throws JSONException
	{
		ArrayList<String> playsIdsOrderedProcessed = new ArrayList<String>();
		// Any id already present in plays is skipped entirely, neither counted nor returned.
		for (String playId : orderIds)
			if (plays.get(playId) == null) {
				playsIdsOrderedProcessed.add(playId);
				JSONObject play = extractPlays.get(playId);
				String dorsal = play.getString("dorsal");
				// An empty dorsal leaves every counter untouched; such a play only gets a score
				// string when its type is 25.
				if (!dorsal.equals("")) {
					JSONObject team = matchInfo.getJSONObject(teamAction(play));

					// optInt makes an absent key start at 0; all these values are written back
					// after the switch, even for types that change none.
					int team_pt = team.optInt("pt");
					int team_1p = team.optInt("1p");
					int team_1p_try = team.optInt("1p_try");
					int team_2p = team.optInt("2p");
					int team_2p_try = team.optInt("2p_try");
					int team_3p = team.optInt("3p");
					int team_3p_try = team.optInt("3p_try");
					int team_mates = team.optInt("mates");
					int team_reb_of = team.optInt("reb_of");
					int team_tap_fav = team.optInt("tap_fav");
					int team_rec = team.optInt("rec");
					int team_reb_def = team.optInt("reb_def");
					int team_tap_rec = team.optInt("tap_rec");
					int team_per = team.optInt("per");
					int team_as = team.optInt("as");
					int team_f_re = team.optInt("f_re");
					int team_ct = team.optInt("ct");
					int team_rb = team.optInt("rb");
					int team_fp = team.optInt("fp");
					int team_val = team.optInt("val");

					int player_pt = 0;
					int player_1p = 0;
					int player_1p_try = 0;
					int player_2p = 0;
					int player_2p_try = 0;
					int player_3p = 0;
					int player_3p_try = 0;
					int player_mates = 0;
					int player_reb_of = 0;
					int player_tap_fav = 0;
					int player_rec = 0;
					int player_reb_def = 0;
					int player_tap_rec = 0;
					int player_per = 0;
					int player_as = 0;
					int player_f_re = 0;
					int player_ct = 0;
					int player_rb = 0;
					int player_fp = 0;
					int player_val = 0;

					// "EQ" marks a team-level play: player counters stay at 0 and are never
					// written.
					JSONObject player = null;
					if (!dorsal.equals("EQ"))
						try {
							player = team.getJSONObject("players").getJSONObject(dorsal);
							player_pt = player.optInt("pt");
							player_1p = player.optInt("1p");
							player_1p_try = player.optInt("1p_try");
							player_2p = player.optInt("2p");
							player_2p_try = player.optInt("2p_try");
							player_3p = player.optInt("3p");
							player_3p_try = player.optInt("3p_try");
							player_mates = player.optInt("mates");
							player_reb_of = player.optInt("reb_of");
							player_tap_fav = player.optInt("tap_fav");
							player_rec = player.optInt("rec");
							player_reb_def = player.optInt("reb_def");
							player_tap_rec = player.optInt("tap_rec");
							player_per = player.optInt("per");
							player_as = player.optInt("as");
							player_f_re = player.optInt("f_re");
							player_ct = player.optInt("ct");
							player_rb = player.optInt("rb");
							player_fp = player.optInt("fp");
							player_val = player.optInt("val");
						} catch (Exception e) {
							e.printStackTrace();
							// If the team has no players object or no entry for this dorsal, the
							// play is downgraded to team-only and player becomes a detached empty
							// object, so the player writes below are skipped and any type 21 or 24
							// marks land on that detached object.
							dorsal = "EQ";
							player = new JSONObject();
						}

					// Only the point-adding types set score, and only those get a "score" string.
					boolean score = false;
					switch (play.getInt("type")) {
						case 1:
							team_pt += 1;
							player_pt += 1;
							team_val += 1;
							player_val += 1;
							player_1p += 1;
							player_1p_try += 1;
							team_1p += 1;
							team_1p_try += 1;
							score = true;
							break;
						// Worked example: type 2 with team pt 40 and val 50 leaves pt 42, val 52,
						// and 2p and 2p_try each one higher, for team and player alike.
						case 2:
						case 4:
							team_pt += 2;
							player_pt += 2;
							team_val += 2;
							player_val += 2;
							player_2p += 1;
							player_2p_try += 1;
							team_2p += 1;
							team_2p_try += 1;
							score = true;
							break;
						case 3:
							team_pt += 3;
							player_pt += 3;
							team_val += 3;
							player_val += 3;
							player_3p += 1;
							player_3p_try += 1;
							team_3p += 1;
							team_3p_try += 1;
							score = true;
							break;
						// Types 5 to 8 count an attempt without a make and lower val by one; 6 and
						// 8 share the 2p attempt counter.
						case 5:
							team_val -= 1;
							player_val -= 1;
							team_1p_try++;
							player_1p_try++;
							break;
						case 6:
						case 8:
							team_val -= 1;
							player_val -= 1;
							team_2p_try++;
							player_2p_try++;
							break;
						case 7:
							team_val -= 1;
							player_val -= 1;
							team_3p_try++;
							player_3p_try++;
							break;
						// Type 9 scores exactly like 2 and 4 and additionally counts mates.
						case 9:
							team_pt += 2;
							player_pt += 2;
							team_val += 2;
							player_val += 2;
							player_2p += 1;
							player_2p_try += 1;
							team_2p += 1;
							team_2p_try += 1;
							player_mates += 1;
							team_mates += 1;
							score = true;
							break;
						// For the rebound types 10 and 13, rb grows together with reb_of or
						// reb_def, and playerData carries the player's new rb total rather than
						// the split counter.
						case 10:
							team_rb += 1;
							player_rb += 1;
							team_val += 1;
							player_val += 1;
							team_reb_of += 1;
							player_reb_of += 1;
							play.put("playerData", player_rb);
							break;
						case 11:
							team_val += 1;
							player_val += 1;
							team_tap_fav += 1;
							player_tap_fav += 1;
							play.put("playerData", player_tap_fav);
							break;
						case 12:
							team_val += 1;
							player_val += 1;
							team_rec += 1;
							player_rec += 1;
							play.put("playerData", player_rec);
							break;
						case 13:
							team_rb += 1;
							player_rb += 1;
							team_val += 1;
							player_val += 1;
							team_reb_def += 1;
							player_reb_def += 1;
							play.put("playerData", player_rb);
							break;
						case 14:
							team_val -= 1;
							player_val -= 1;
							team_tap_rec += 1;
							player_tap_rec += 1;
							play.put("playerData", player_tap_rec);
							break;
						case 15:
							team_val -= 1;
							player_val -= 1;
							team_per += 1;
							player_per += 1;
							play.put("playerData", player_per);
							break;
						case 16:
							team_val += 1;
							player_val += 1;
							team_as += 1;
							player_as += 1;
							play.put("playerData", player_as);
							break;
						// Types 19 and 26 change counters without setting playerData.
						case 19:
							team_val += 1;
							player_val += 1;
							team_f_re += 1;
							player_f_re += 1;
							break;
						// Types 17, 18 and 20 all count as fp and cost one val.
						case 17:
						case 18:
						case 20:
							team_fp += 1;
							player_fp += 1;
							team_val -= 1;
							player_val -= 1;
							play.put("playerData", player_fp);
							break;
						case 26:
							team_ct += 1;
							player_ct += 1;
							break;

						// Types 21 and 24 touch only the player object: 21 sets pista and stores
						// the entry match_time, 24 clears pista and adds the seconds since that
						// stored time to player_time_tot.
						case 21:
							player.put("pista", true);
							player.put("player_time_elap", play.optString("match_time"));
							break;
						case 24:
							player.put("pista", false);
							// With no stored entry time optString gives an empty string, parsing
							// fails and calculateDiffTime adds 0.
							String time_int = player.optString("player_time_elap");
							String time_out = play.optString("match_time");
							int player_time_tot = player.optInt("player_time_tot");
							player_time_tot += calculateDiffTime(time_int, time_out);
							player.put("player_time_tot", player_time_tot);
							break;
					}

					// Values are written back for every play with a dorsal, including types the
					// switch ignores, so keys that were absent now appear as 0.
					team.put("pt", team_pt);
					team.put("1p", team_1p);
					team.put("1p_try", team_1p_try);
					team.put("2p", team_2p);
					team.put("2p_try", team_2p_try);
					team.put("3p", team_3p);
					team.put("3p_try", team_3p_try);
					team.put("mates", team_mates);
					team.put("reb_of", team_reb_of);
					team.put("tap_fav", team_tap_fav);
					team.put("rec", team_rec);
					team.put("reb_def", team_reb_def);
					team.put("tap_rec", team_tap_rec);
					team.put("per", team_per);
					team.put("as", team_as);
					team.put("f_re", team_f_re);
					team.put("ct", team_ct);
					team.put("rb", team_rb);
					team.put("fp", team_fp);
					team.put("as", team_as);
					team.put("val", team_val);
					// player is the object stored under players, so these puts update matchInfo
					// directly.
					if (!dorsal.equals("EQ")) {
						player.put("dorsal", dorsal);
						player.put("pt", player_pt);
						player.put("1p", player_1p);
						player.put("1p_try", player_1p_try);
						player.put("2p", player_2p);
						player.put("2p_try", player_2p_try);
						player.put("3p", player_3p);
						player.put("3p_try", player_3p_try);
						player.put("mates", player_mates);
						player.put("reb_of", player_reb_of);
						player.put("tap_fav", player_tap_fav);
						player.put("rec", player_rec);
						player.put("reb_def", player_reb_def);
						player.put("tap_rec", player_tap_rec);
						player.put("per", player_per);
						player.put("as", player_as);
						player.put("f_re", player_f_re);
						player.put("ct", player_ct);
						player.put("rb", player_rb);
						player.put("fp", player_fp);
						player.put("as", player_as);
						player.put("val", player_val);
					}
					if (score) {
						// Read after this team's pt was written back, so the score already
						// includes this play: a local type 2 from 40 - 38 gives "42 - 38".
						int local_score = matchInfo.getJSONObject("local_team").optInt("pt");
						int visitor_score = matchInfo.getJSONObject("visitor_team").optInt("pt");
						play.put("score", local_score + " - " + visitor_score);
						// For scoring plays playerData is the player's point total, which stays 0
						// for team-level plays.
						play.put("playerData", player_pt);
					}
					// lastPlayTime follows the last processed play that had a dorsal, whatever its
					// type.
					matchInfo.put("lastPlayTime", play.optString("calculated_time"));
				} else if (play.getInt("type") == 25)
					// plays without a player only carry the current score
					play.put("score", matchInfo.getJSONObject("local_team").optInt("pt") + " - " + matchInfo.getJSONObject("visitor_team").optInt("pt"));
			}
		return playsIdsOrderedProcessed;
	}

	/**
	 * Reads characters 3-4 as minutes and from 6 to the end as seconds, so "00:10:00" is 600 and
	 * "00:04:30" is 270; with that entry and exit the result is 270 - 600 = -330. A null time
	 * counts as 0, and any parse failure makes the whole result 0.
	 */
	private static int calculateDiffTime(String time_int, String time_out)
	{
		int secs_in = 0;
		int secs_out = 0;
		int diff = 0;
		try {
			if (time_int != null)
				secs_in = Integer.parseInt(time_int.substring(3, 5))*60 + Integer.parseInt(time_int.substring(6));
			if (time_out != null)
				secs_out = Integer.parseInt(time_out.substring(3, 5))*60 + Integer.parseInt(time_out.substring(6));
			diff = secs_out-secs_in;
		} catch (Exception e) { }
		return diff;
	}

	/**
	 * Any team value other than "L" selects visitor_team; a play without a team key throws
	 * JSONException.
	 */
	public static String teamAction(JSONObject action) throws JSONException
	{
		return action.getString("team").equals("L") ? "local_team" : "visitor_team";
	}
}
