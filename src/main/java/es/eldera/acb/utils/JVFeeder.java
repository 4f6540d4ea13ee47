/*
 * Fetches basketball round and match data from several remote sources and turns it into JSONObject
 * game records that share one key set. A round path of the form
 * "/jornada/<competition>/<edition>/<round>", usually from getJornada, picks the round that the
 * mobile results, calendar, feeder script and round-page scrapers request. Mobile feed items
 * become records through mobileMatchToJSON, which starts from the jsonMatchJV template.
 * completeWithJV3Jornada and completeWithJVWeb then change those records in place, using fields
 * from the JV3 feed and from an earlier list of records. Every member is static, and the only
 * state kept across calls is the SharedPreferences file that maps mobile match codes to JV3 match
 * codes.
 */
package es.eldera.acb.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import es.eldera.acb.mobile.RSSJVFeed;
import es.eldera.acb.mobile.RSSJVItem;
import es.eldera.acb.mobile.RSSJVParser;
import es.eldera.acb.mobile.TeamItem;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Has no instance state, so any method can be called on its own. Implementing IMessageCodes is
 * what lets the JVException codes, such as PAGE_DATA_NOT_AVAILABLE, be used without qualification.
 */
public class JVFeeder implements IMessageCodes {
	public static final String JV_URL = "http://jornadavirtual.acb.com/";
	private static final String MOBILE_JV = "http://ws.acb.com/mobile?action=getResults&season=current";
	private static final String MOBILE_JV_TV = "http://ws.acb.com/mobile?action=getMatchTVGuide&page=1&key=";
	private static final String MOBILE_CALENDAR = "http://ws.acb.com/mobile?action=getCalendar&items_page=47";
	public static final String JV_FEEDER_URL = "http://jvfeeder.acb.com/feeder/data.js";
	/**
	 * Default match record written as single-quoted JSON, which the org.json parser accepts.
	 * mobileMatchToJSON and jv3MatchToJSON parse a fresh copy on each call, so every record starts
	 * with the same keys and defaults (status 1, scores 0, null links) before its fields are
	 * overwritten.
	 */
	private static final String jsonMatchJV = "{'article_link' : null,'code' : '0','competition' : 'LACB','date' : '2014/01/12 12:30:00 +0100','edition' : '62','fotoclick_link' : 'http://fotoclick.acb.com','live_link' : null,'local_score' : 0,'local_team_medium_name' : '','local_team_name' : '','main_link' : 'http://jornadavirtual.acb.com','minute' : 0,'preview_link' : null,'quarter' : 0,'round' : '0','stats_link' : null,'status' : 1,'tv' : null,'video_link' : null,'visitor_score' : 0,'visitor_team_medium_name' : '','visitor_team_name' : ''}";
	/**
	 * Captures from "/jornada" up to the first following double quote, so an href value
	 * "/jornada/X/1/2" yields "/jornada/X/1/2".
	 */
	private static final Pattern patternJornada = Pattern.compile("(/jornada.+?)\"", Pattern.DOTALL);
	/**
	 * Greedy and DOTALL, so it spans from the first "{" to the last "}" across lines and drops any
	 * script text around them.
	 */
	private static final Pattern patternObjectJSON = Pattern.compile("\\{.*\\}", Pattern.DOTALL);
	/**
	 * Matches "<digits>: {" and captures lazily up to the first closing brace, so each captured
	 * game object is flat.
	 */
	private static final Pattern patternGameJSON = Pattern.compile("\\d+:\\s*(\\{.+?\\})", Pattern.DOTALL);
	/**
	 * The key and its value may be in single or double quotes; the value is captured up to the
	 * next quote of either kind.
	 */
	private static final Pattern patternVersion = Pattern.compile("['\"]version['\"]:\\s*['\"](.+?)['\"]");
	private static final Pattern patternLosMejoresJornada = Pattern.compile("best-ones.*?div>", Pattern.DOTALL);
	private static final Pattern patternLosMejoresTablaJornada = Pattern.compile("<h3>(.+?)</h3>.+?src=\"(.+?)\"(.+?)</ul>", Pattern.DOTALL);
	private static final Pattern patternLosMejoresNombreValorJornada = Pattern.compile("name\">(.+?)</span.+?points\">(.+?)</span", Pattern.DOTALL);
	/**
	 * Each "." in "Ver.m.s" matches any single character, including an accented letter. Group 1 is
	 * the button link and group 2 is the list after "last_local_won" up to the closing "</ul>" and
	 * "</li>".
	 */
	private static final Pattern patternPrecedentesPartidoJornada = Pattern.compile("a href=\"(.+?)\"\\sclass=\"button-more\">Ver.m.s</a>.+?last_local_won(.+?)</ul>\\s+?</li>", Pattern.DOTALL);
	private static final Pattern patternPrecDataPartidoJornada = Pattern.compile("<dd>(.*?)</dd>", Pattern.DOTALL);
	/**
	 * Group 1 is the link of the "M.s" button and group 2 is the "player-stats" list for that
	 * game.
	 */
	private static final Pattern patternStatsMaxPartidoJornada = Pattern.compile("a href=\"(.+?)\"\\sclass=\"button-more\">M.s</a>.+?player-stats(.+?)</ul>\\s+?</li>", Pattern.DOTALL);
	/**
	 * Inside square brackets "|" is a literal, so the first class matches "h", "v" or "|" and the
	 * second matches "o", "i" or "|". Captures a cell's text up to the next "</d".
	 */
	private static final Pattern patternStatsPartidoJornada = Pattern.compile("=\"[h|v][o|i].+?>(.*?)</d", Pattern.DOTALL);
	private static final Pattern patternFotoCara = Pattern.compile("fotos_cara.jugadores.(.+?)\"");
	private static final Pattern patternEstadisticas = Pattern.compile("estadisticasr.?\" width=\"50%\">(.+?)<");
	private static final Pattern datosJugador = Pattern.compile("datojug\">(.+?)</");
	// Para el servicio JV 3
	private static String JV3_URL = "http://www.fibalivestats.com/data/competition/25190.json";
	
	/**
	 * Returns a round path, or null when the fallback page has no "/jornada" link or is null. It
	 * throws only when the fallback request throws.
	 */
	public static String getJornada() throws JVException {
		String jornada = null;
		try {
			// Any failure here, including an empty item list, is swallowed. Otherwise the first
			// item yields a path such as "/jornada/LACB/62/10" for competition LACB, edition 62
			// and round 10.
			RSSJVItem game = getMobileJornada(null).getItems().get(0);
			jornada = "/jornada/" + game.getCompetition() + "/" + game.getEdition() + "/" + game.getRound();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback: scrape the first "/jornada..." link from the home page HTML.
		if (jornada == null) {
			try {
				HttpHelper httpHelper = new HttpHelper();
				String page = httpHelper.performGet(JV_URL);
				if (page != null) {
					Matcher matcher = patternJornada.matcher(page);
					if (matcher.find())
						jornada = matcher.group(1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
			}
		}
		return jornada;
	}

	/**
	 * With a path, "/jornada/LACB/62/10" splits to ["", "jornada", "LACB", "62", "10"], so
	 * split[2] is the competition and split[4] the round; the edition is not sent. A path with
	 * fewer than five segments throws ArrayIndexOutOfBoundsException. With null, the current round
	 * is requested.
	 */
	public static RSSJVFeed getMobileJornada(String jornada) throws JVException {
		String url = MOBILE_JV;
		if (jornada != null) {
			String[] split = jornada.split("/");
			url += "&competition=" + split[2] + "&round=" + split[4];
		} else {
			url += "&round=current";
		}
		String page = null;
		try {
			HttpHelper httpHelper = new HttpHelper();
			page = httpHelper.performGet(url, null, null, "UTF-8");
		} catch (Exception ex) {
			throw new JVException(PAGE_DATA_NOT_AVAILABLE, ex);
		}
		if (page == null)
			throw new JVException(PAGE_DATA_NOT_AVAILABLE);
		
		RSSJVFeed feed;
		try {
			RSSJVParser parser = new RSSJVParser();
			// The parser reads a stream, so the page text is turned back into bytes here. A parse
			// failure becomes DATA_INVALID_FORMAT.
			feed = parser.parse(new ByteArrayInputStream(page.getBytes()));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return feed;
	}

	/**
	 * Never throws despite its signature: any failure, including a null page, returns null, so
	 * callers must check for null. The parser is built with its boolean constructor argument set
	 * to true.
	 */
	public static RSSJVFeed getMobileJornadaTV() throws JVException {
		RSSJVFeed feed;
		try {
			HttpHelper httpHelper = new HttpHelper();
			String page = httpHelper.performGet(MOBILE_JV_TV, null, null, "UTF-8");
			RSSJVParser parser = new RSSJVParser(true);
			feed = parser.parse(new ByteArrayInputStream(page.getBytes()));
		} catch (Exception ex) {
			ex.printStackTrace();
			feed = null;
		}
		return feed;
	}

	/**
	 * Returns the raw body of the given address. A request failure gives PAGE_DATA_NOT_AVAILABLE,
	 * but a null body gives DATA_INVALID_FORMAT.
	 */
	public static String getMobileGame(String url) throws JVException {
		String page = null;
		try {
			HttpHelper httpHelper = new HttpHelper();
			page = httpHelper.performGet(url, null, null, "UTF-8");
		} catch (Exception ex) {
			throw new JVException(PAGE_DATA_NOT_AVAILABLE, ex);
		}
		if (page == null)
			throw new JVException(DATA_INVALID_FORMAT);
		return page;
	}

	/**
	 * An empty path is treated like null and asks for the current season. Otherwise split[3], the
	 * edition, gets a per-competition offset: "/jornada/LACB/62/10" gives 62 + 1955 = 2017 and the
	 * query "&competition=LACB&season=2017". Other competitions keep the edition unchanged, and a
	 * non-numeric edition throws NumberFormatException.
	 */
	public static RSSJVFeed getMobileCalendar(String jornada) throws JVException {
		String url = MOBILE_CALENDAR;
		if (jornada != null && !jornada.equals("")) {
			String[] split = jornada.split("/");
			int season = new Integer(split[3]);
			if ("LACB".equals(split[2]))
				season += 1955;
			else if ("CREY".equals(split[2]))
				season += 1935;
			else if ("SCOPA".equals(split[2]))
				season += 1999;
			url += "&competition=" + split[2] + "&season=" + season;
		} else {
			url += "&season=current";
		}
		String page = null;
		try {
			HttpHelper httpHelper = new HttpHelper();
			page = httpHelper.performGet(url, null, null, "UTF-8");
		} catch (Exception ex) {
			throw new JVException(PAGE_DATA_NOT_AVAILABLE, ex);
		}
		if (page == null)
			throw new JVException(PAGE_DATA_NOT_AVAILABLE);
		
		RSSJVFeed feed;
		try {
			RSSJVParser parser = new RSSJVParser();
			feed = parser.parse(new ByteArrayInputStream(page.getBytes()));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return feed;
	}

	/**
	 * Builds the feeder address with the current time in "rand", so each request address differs,
	 * and "%3D" as an encoded "=" before the version. For example, "/jornada/LACB/62/10" with
	 * version "5" asks for paths[0]=/feeder/jornada/LACB/62/10/feed.js?version%3D5. Returns the
	 * script text unparsed, or null if performGet gives null.
	 */
	public static String getDatosJornada(String jornada, String version) throws JVException {
		String page = null;
		try {
			HttpHelper httpHelper = new HttpHelper();
			String urlBeta = JV_FEEDER_URL + "?rand=" + System.currentTimeMillis() + "&paths[0]=/feeder" + jornada + "/feed.js?version%3D";
			if (version != null && !version.equals(""))
				urlBeta += version;
			page = httpHelper.performGet(urlBeta);
		} catch (Exception ex) {
			throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
		}
		return page;
	}

	/**
	 * Returns null when the text has no braces. A value that is not an object, or null input, ends
	 * as JVException(DATA_INVALID_FORMAT).
	 */
	public static JSONObject extractJsonObject(String javascript) throws JVException {
		JSONObject jsonObject = null;
		try {
			String jsonString = null;
			// Because the match is greedy, text holding several objects is parsed as one span from
			// the first "{" to the last "}".
			Matcher matcher = patternObjectJSON.matcher(javascript);
			if (matcher.find()) {
				jsonString = matcher.group(0);
			}
			if (jsonString != null) {
				try {
					jsonObject = new JSONObject(jsonString);
				} catch (Exception ex) {
					ex.printStackTrace();
					// The tokener's nextValue is cast to JSONObject; if the value is not an
					// object, the cast fails and the outer catch handles it.
					jsonObject = (JSONObject)new JSONTokener(jsonString).nextValue();
				}
			}
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return jsonObject;
	}
	
	/**
	 * Returns one JSONObject per "<n>: {...}" entry found, or an empty list when none match. Any
	 * failure that escapes the per-game handling turns into DATA_INVALID_FORMAT.
	 */
	public static List<JSONObject> constructGamesSorted(String javascript) throws JVException {
		List<JSONObject> games = new ArrayList<JSONObject>();
		try {
			JSONObject jsonObject;
			String jsonString;
			Matcher matcher = patternGameJSON.matcher(javascript);
			while (matcher.find()) {
				jsonString = matcher.group(1);
				try {
					jsonObject = new JSONObject(jsonString);
					// Extrae los códigos de equipo local y visitante del enlace de fotoclick
					try {
						// The link may not be there; optString then gives an empty string and no
						// ids are added.
						String fotoclickLink = jsonObject.optString("fotoclick_link");
						int index1 = fotoclickLink.indexOf("cod_equipo=");
						int index2 = fotoclickLink.indexOf("cod_equipo2=");
						if (index1 != -1 && index2 != -1) {
							// Takes the three characters after each marker and lowercases them, so
							// ".../?cod_equipo=ABC&cod_equipo2=DEF" gives "abc" and "def". The "2"
							// keeps "cod_equipo2=" from matching the first marker. If fewer than
							// three characters follow, substring throws and the catch below keeps
							// the game without ids.
							String txtCod1 = fotoclickLink.substring(index1 + "cod_equipo=".length(), index1 + "cod_equipo=".length() + 3).toLowerCase();
							String txtCod2 = fotoclickLink.substring(index2 + "cod_equipo2=".length(), index2 + "cod_equipo2=".length() + 3).toLowerCase();
							jsonObject.put("local_team_id", txtCod1);
							jsonObject.put("visitor_team_id", txtCod2);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					games.add(jsonObject);
				} catch (Exception ex) {
					ex.printStackTrace();
					// If the strict parse fails, this re-parse is tried. A second failure aborts
					// the whole method as JVException(DATA_INVALID_FORMAT).
					jsonObject = (JSONObject)new JSONTokener(jsonString).nextValue();
					games.add(jsonObject);
				}
			}
			// Games with status 2 come first, and other pairs are ordered by ascending date. For
			// example, [status 1 at 18:00, status 2 at 20:00, status 3 at 12:00] sorts to
			// [2@20:00, 3@12:00, 1@18:00]. A missing key or an unparsable date is caught and the
			// pair compares as equal.
			Collections.sort(games, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject g1, JSONObject g2) {
					int comparison = 0;
					try {
						if (g1.getInt("status") == 2 && g2.getInt("status") != 2)
							comparison = -1;
						else if (g2.getInt("status") == 2 && g1.getInt("status") != 2)
							comparison = 1;
						else {
							// Uses the Date(String) constructor to parse the "date" text.
							Date d1 = new Date(g1.getString("date"));
							comparison = d1.compareTo(new Date(g2.getString("date")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return comparison;
				}				
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return games;
	}

	/**
	 * Returns the first version value found, or null when there is none. A null input fails in the
	 * matcher and is wrapped as DATA_INVALID_FORMAT.
	 */
	public static String extractVersion(String javascript) throws JVException {
		String version = null;
		try {
			Matcher matcher = patternVersion.matcher(javascript);
			if (matcher.find())
				version = matcher.group(1);
		} catch (Exception ex) {
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		return version;
	}
	
	/**
	 * Only JSONException is caught and rethrown. A bad pub date (Date constructor) or non-numeric
	 * points (parseInt) throws an unchecked exception straight out of this method.
	 */
	public static JSONObject mobileMatchToJSON(RSSJVItem game) throws JSONException {
		// Juego por defecto
		JSONObject match = null;
		try {
			match = new JSONObject(jsonMatchJV);
			// The "mobile" key marks records built from the mobile feed.
			match.put("mobile", true);
			match.put("code", game.getGameId());
			match.put("competition", game.getCompetition());
			match.put("round", game.getRound());
			match.put("date", game.getPubDate());
			match.put("edition", game.getEdition());
			match.put("video_link", JSONObject.NULL);
			match.put("tv", JSONObject.NULL);
			if (game.getTv() != null && !game.getTv().equals(""))
				match.put("tv", game.getTv());
			match.put("mobile_game_link", game.getLink().toString());
			if ("00:00:00".equals(game.getTime())) {
				// Si jv dice que la hora es 00:00:00 se considera como pendiente
				match.put("status", 1);
			} else if ("00:40:00".equals(game.getTime()) || "00:45:00".equals(game.getTime()) ||
						"00:50:00".equals(game.getTime()) || "00:55:00".equals(game.getTime()) ||
						"00:60:00".equals(game.getTime())) {
				// Si jv dice que la hora es 00:nn:00 se considera como finalizado
				match.put("status", 3);
			} else {
				// For any other time, the game counts as finished once six hours have passed since
				// its pub date. For example, a start at 20:00 gives a threshold of 02:00, so at
				// 23:00 the status is 2 and from 02:00 on it is 3.
				Long fechaMiliseg = new Date(game.getPubDate()).getTime();
				fechaMiliseg += 6*60*60*1000; // Suma 6 horas
				if (System.currentTimeMillis() >= fechaMiliseg)
					match.put("status", 3);
				else
					match.put("status", 2);
			}
			// Adding "" turns a null time into the text "null" instead of leaving the key out.
			match.put("time", game.getTime() + "");
			// LOCAL
			TeamItem local = game.getLocalTeam();
			match.put("local_score", Integer.parseInt(local.getPoints()));
			// The old score starts equal to the current score. completeWithJV3Jornada may later
			// replace it with the value from an earlier list.
			match.put("oldLocalScore", Integer.parseInt(local.getPoints()));
			match.put("local_team_medium_name", local.getName());
			match.put("local_team_name", local.getName());
			match.put("local_team_image", local.getImage());
			match.put("local_team_id", local.getId());
			// VISITOR
			TeamItem visitor = game.getVisitorTeam();
			match.put("visitor_score", Integer.parseInt(visitor.getPoints()));
			match.put("oldVisitorScore", Integer.parseInt(visitor.getPoints()));
			match.put("visitor_team_medium_name", visitor.getName());
			match.put("visitor_team_name", visitor.getName());
			match.put("visitor_team_image", visitor.getImage());
			match.put("visitor_team_id", visitor.getId());
			// The template's address gets "?cod_equipo=xxx&cod_equipo2=yyy", the form
			// constructGamesSorted parses, so re-reading it gives back the same three-letter ids.
			match.put("fotoclick_link", match.getString("fotoclick_link") + "/?cod_equipo=" + local.getId() + "&cod_equipo2=" + visitor.getId());
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return match;
	}
	
	/**
	 * Never throws and never returns null. One request for the round page fills a single map with
	 * three kinds of key: a game code to its stats cells, the round path to the best-players list,
	 * and local plus visitor codes to head-to-head values. The first exception ends parsing, and
	 * whatever was gathered so far is returned.
	 */
	public static HashMap<String, ArrayList<String>> getGamesStatsMax(String jornada) {
		HashMap<String, ArrayList<String>> gamesStatsMax = new HashMap<String, ArrayList<String>>();
		try {
			if (jornada != null) {
				HttpHelper httpHelper = new HttpHelper();
				// JV_URL already ends in "/", so the path's leading "/" is dropped:
				// "/jornada/LACB/62/10" becomes JV_URL + "jornada/LACB/62/10". An empty path
				// throws in substring and yields an empty map.
				String page = httpHelper.performGet(JVFeeder.JV_URL + jornada.substring(1), null, null, "UTF-8");
				if (page != null) {
					String value;
					ArrayList<String> stats;
					Matcher matcher = patternStatsMaxPartidoJornada.matcher(page);
					while (matcher.find()) {
						String jor = matcher.group(1);
						int pos = jor.lastIndexOf("/");
						// The game code is the last segment of the "M.s" button link.
						String gameCode = jor.substring(pos + 1);
						String data = matcher.group(2);
						stats = new ArrayList<String>();
						Matcher matcherData = patternStatsPartidoJornada.matcher(data);
						boolean valEmpty = true;  
						while (matcherData.find()) {
							value = matcherData.group(1).trim();
							// A cell such as ",12" splits to ["", "12"] and is stored as "12".
							// Cells of any other shape are kept whole.
							String[] valSplit = value.split(",");
							if (valSplit.length == 2 && valSplit[0].trim().length() == 0)
								value = valSplit[1].trim();
							if (value.length() > 0)
								valEmpty = false;
							stats.add(value);
						}
						// A game is stored only when at least one of its cells is non-empty.
						if (!valEmpty && stats.size() > 0)
							gamesStatsMax.put(gameCode, stats);
					}
					matcher = patternLosMejoresJornada.matcher(page);
					if (matcher.find()) {
						ArrayList<String> losMejores = new ArrayList<String>();
						String data = matcher.group();
						matcher = patternLosMejoresTablaJornada.matcher(data);
						while (matcher.find()) {
							losMejores.add(matcher.group(1)); // Type
							losMejores.add(matcher.group(2)); // Image
							String tabla = matcher.group(3);
							Matcher matcherData = patternLosMejoresNombreValorJornada.matcher(tabla);
							while (matcherData.find()) {
								losMejores.add(matcherData.group(1)); // Name
								losMejores.add(matcherData.group(2)); // Value
							}
						}
						// The list is kept only when it holds exactly 48 entries; any other count
						// drops the whole list.
						if (losMejores.size() == 48)
							gamesStatsMax.put(jornada, losMejores);
					}
					matcher = patternPrecedentesPartidoJornada.matcher(page);
					String partido;
					while (matcher.find()) {
						partido = matcher.group(1);
						int indexOf = partido.indexOf("cod_local=");
						// The key joins the three lowercased characters after "cod_local=" and
						// after "cod_visitante=", so ABC against DEF gives "abcdef".
						String codLocal = partido.substring(indexOf + "cod_local=".length(), indexOf + "cod_local=".length() + 3).toLowerCase();
						indexOf = partido.indexOf("cod_visitante=");
						String codVisitante = partido.substring(indexOf + "cod_visitante=".length(), indexOf + "cod_visitante=".length() + 3).toLowerCase();
						String data = matcher.group(2);
						ArrayList<String> precedentes = new ArrayList<String>();
						Matcher matcherData = patternPrecDataPartidoJornada.matcher(data);
						while (matcherData.find()) {
							value = matcherData.group(1);
							precedentes.add(value);
						}
						// A game with no "<dd>" values adds no entry.
						if (precedentes.size() > 0)
							gamesStatsMax.put(codLocal + codVisitante, precedentes);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return gamesStatsMax;
	}

	/**
	 * The one-letter role that PlayerInfoActivity shows for a position word: any position
	 * containing "Ala-" maps to "F"; otherwise its first letter is used, so "Base" gives "B".
	 */
	public static String roleCode(String position) {
		return position.indexOf("Ala-") != -1 ? "F" : position.substring(0, 1);
	}

	/**
	 * Scrapes the player page into JSON text. The default values keep the stats keys present when
	 * fewer cells match. Any failure, such as a null page, an unparsable rebound number or a
	 * position line without "|", returns null instead of throwing.
	 */
	public static String getEstadisticasJugadorJSON(String idPlayer) throws JVException {
		try {
			HttpHelper httpHelper = new HttpHelper();
			String urlPlayerWeb = "http://www.acb.com/jugador.php?id=" + idPlayer;
			String page = httpHelper.performGet(urlPlayerWeb);
			JSONObject playerInfo = new JSONObject();
			// Inicializamos con valores por defecto
			playerInfo.put("season_avg_minutes", "0");
			playerInfo.put("season_avg_rebounds", "0");
			playerInfo.put("season_avg_assistances", "0");
			playerInfo.put("season_avg_points", "0");
			playerInfo.put("season_avg_rating", "0");
			playerInfo.put("birthday", "");
			String value;
			int i = 0;
			Matcher matcher = patternEstadisticas.matcher(page);
			// Counts the stats cells from 1 and keeps only cells 2, 5, 6, 7, 11 and 12. An empty
			// cell counts as "0".
			while (matcher.find()) {
				value = matcher.group(1).trim();
				if (value.equals(""))
					value = "0";
				i++;
				if (i == 2) {
					playerInfo.put("season_avg_minutes", value);
				} else if (i == 5) {
					playerInfo.put("season_avg_rebounds", Double.parseDouble(value));
				} else if (i == 6) {
					// Cell 6 is added to cell 5, so the two are summed into one rebounds value.
					playerInfo.put("season_avg_rebounds", Double.parseDouble(value) + playerInfo.getDouble("season_avg_rebounds"));
				} else if (i == 7) {
					playerInfo.put("season_avg_assistances", value);
				} else if (i == 11) {
					playerInfo.put("season_avg_points", value);
				} else if (i == 12) {
					playerInfo.put("season_avg_rating", value);
				}
			}
			// Rounds the summed double to two decimals with HALF_EVEN: 2.1 + 3.2 gives about
			// 5.300000000000001, stored as 5.3. The default "0" also ends as the number 0.0,
			// because getDouble reads numeric strings.
			BigDecimal decimalRebounds = new BigDecimal(playerInfo.getDouble("season_avg_rebounds"));
			decimalRebounds = decimalRebounds.setScale(2, RoundingMode.HALF_EVEN);
			playerInfo.put("season_avg_rebounds", decimalRebounds.doubleValue());
			playerInfo.put("url", urlPlayerWeb);
			matcher = patternFotoCara.matcher(page);
			if (matcher.find())
				playerInfo.put("image_medium", "http://www.acb.com/fotos_cara/jugadores/" + matcher.group(1));
			// long_name, birthday, role, height, nationality
			i = 0;
			// The first four "datojug" cells are read in order, and the loop stops after the
			// fourth.
			matcher = datosJugador.matcher(page);
			while (matcher.find()) {
				value = matcher.group(1).trim();
				i++;
				// Nombre
				if (i==1) {
					playerInfo.put("long_name", value);
				// Fecha nacimiento
				} else if (i == 2) {
					// Keeps the text after the last comma, including any space that follows the
					// comma. Without a comma, the default empty birthday stays.
					int pos = value.lastIndexOf(",");
					if (pos != -1)
						playerInfo.put("birthday", value.substring(pos + 1));
				// Posicion y altura
				} else if (i == 3) {
					// The role comes before the first "|", as the roster's one letter, and the
					// height from the next segment, with "." changed to "," and the last two
					// characters cut, e.g. "1.85 m" gives "1,85". Without a "|", substring throws
					// and the method returns null.
					int pos = value.indexOf("|");
					playerInfo.put("role", roleCode(value.substring(0, pos).trim()));
					value = value.substring(pos + 1);
					pos = value.indexOf("|");
					if (pos != -1)
						value = value.substring(0, pos);
					String altura = value.trim().replace('.', ',');
					playerInfo.put("height", altura.substring(0, altura.length() - 2));
				// Pais
				} else if (i == 4) {
					// The nationality is the text before the first "|", or the whole cell when
					// there is none.
					int pos = value.indexOf("|");
					if (pos != -1)
						playerInfo.put("nationality", value.substring(0, pos));
					else
						playerInfo.put("nationality", value);
					break;
				}
			}
			return playerInfo.toString(); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// JV3
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static JSONArray getJV3Jornada() throws JVException {
		// The feed must be a top-level JSON array, or JVException(DATA_INVALID_FORMAT) is thrown.
		String page = null;
		try {
			HttpHelper httpHelper = new HttpHelper();
			page = httpHelper.performGet(JV3_URL, null, null, "UTF-8");
		} catch (Exception ex) {
			throw new JVException(PAGE_DATA_NOT_AVAILABLE, ex);
		}
		// A request failure gives PAGE_DATA_NOT_AVAILABLE, but a null body gives
		// DATA_INVALID_FORMAT.
		if (page == null)
			throw new JVException(DATA_INVALID_FORMAT);
		
		JSONArray games;
		try {
			 games = new JSONArray(page);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT);
		}
		return games;
	}
	
	/**
	 * Maps one JV3 game onto the template, keeping the whole source object under "jv3". Its status
	 * uses the same scale as mobile records: COMPLETE gives 3, IN_PROGRESS gives 2 and anything
	 * else gives 1. A missing required key (matchId, matchTimeUTC, matchStatus, names, logos or
	 * codes) throws JSONException.
	 */
	public static JSONObject jv3MatchToJSON(JSONObject gameJV3) throws JSONException {
		// Juego por defecto
		JSONObject match = null;
		try {
			match = new JSONObject(jsonMatchJV);
			match.put("jv3", gameJV3);
			match.put("code", gameJV3.getString("matchId"));
			match.put("date", gameJV3.getString("matchTimeUTC"));
			match.put("video_link", JSONObject.NULL);
			// Status
			if ("COMPLETE".equals(gameJV3.getString("matchStatus"))) {
				match.put("status", 3);
			} else if ("IN_PROGRESS".equals(gameJV3.getString("matchStatus"))) {
				match.put("status", 2);
			} else {
				match.put("status", 1);
			}
			// Cuarto
			match.put("quarter", gameJV3.optString("period"));
			String periodType = gameJV3.optString("periodType");
			// Any periodType other than empty or "REGULAR" adds a "P" prefix, so period "1"
			// becomes "P1".
			if (!periodType.equals("") && !periodType.equals("REGULAR")) {
				match.put("quarter", "P" + gameJV3.optString("period"));
			}
			// Minuto
			String minuto = gameJV3.optString("clock");
			if (!minuto.equals(""))
				minuto = minuto.substring(0, minuto.length() - 3);
			match.put("minute", minuto);
			// LOCAL
			int score = gameJV3.optInt("homescore");
			match.put("local_score", score);
			match.put("oldLocalScore", score);
			match.put("local_team_medium_name", gameJV3.getString("homename"));
			match.put("local_team_name", gameJV3.getString("homename"));
			match.put("local_team_image", gameJV3.getString("homelogo"));
			// Team codes go through getTeamCodeMobile so they compare against the ids in mobile
			// records.
			String teamCode = getTeamCodeMobile(gameJV3.getString("homecode"));
			match.put("local_team_id", teamCode);
			// VISITOR
			score = gameJV3.optInt("awayscore");
			match.put("visitor_score", score);
			match.put("oldVisitorScore", score);
			match.put("visitor_team_medium_name", gameJV3.getString("awayname"));
			match.put("visitor_team_name", gameJV3.getString("awayname"));
			match.put("visitor_team_image", gameJV3.getString("awaylogo"));
			teamCode = getTeamCodeMobile(gameJV3.getString("awaycode"));
			match.put("visitor_team_id", teamCode);
			// Para obtener las estadisticas max
			match.put("fotoclick_link", "cod_equipo=" + match.getString("local_team_id") + "cod_equipo2=" + match.getString("visitor_team_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return match;
	}

	/**
	 * For each JV3 game, updates in place the first mobile record with the same local and visitor
	 * ids, compared without regard to case; JV3 games with no match are ignored. The first
	 * exception ends the whole pass silently, and records already changed stay changed.
	 */
	public static void completeWithJV3Jornada(Activity ctx, List<JSONObject> gamesJVMobileNew, List<JSONObject> gamesJV) {
		try {
			JSONArray gamesJornada = getJV3Jornada();
			if (gamesJornada != null && gamesJornada.length() != 0) {
				// Guarda la relación entre los ids de partido del servicio mobile y los del servicio jv3
				SharedPreferences settings = ctx.getSharedPreferences("PrefsMatchIdJv3", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				for (int i = 0; i < gamesJornada.length(); i++) {
					JSONObject itemJV3 = gamesJornada.getJSONObject(i);
					JSONObject gameJV3 = JVFeeder.jv3MatchToJSON(itemJV3);
					// Recorremos todos los partidos de JV mobile
					for (JSONObject gameJVMobile : gamesJVMobileNew) {
						// Intentamos comparar por los equipos
						if (gameJVMobile.getString("local_team_id").equalsIgnoreCase(gameJV3.getString("local_team_id")) &&
								gameJVMobile.getString("visitor_team_id").equalsIgnoreCase(gameJV3.getString("visitor_team_id"))) {
							gameJVMobile.put("status", gameJV3.getInt("status"));
							gameJVMobile.put("quarter", gameJV3.getString("quarter"));
							gameJVMobile.put("minute", gameJV3.getString("minute"));
							gameJVMobile.put("local_team_name", gameJV3.getString("local_team_name"));
							// Scores only go up: a mobile 70 against JV3 68 stays 70, while JV3 72
							// raises it to 72.
							if (gameJV3.getInt("local_score") > gameJVMobile.getInt("local_score"))
								gameJVMobile.put("local_score", gameJV3.getInt("local_score"));
							// The old scores are first set to the JV3 values, then replaced below
							// by the entry in gamesJV with the same code, when there is one.
							gameJVMobile.put("oldLocalScore", gameJV3.getInt("oldLocalScore"));
							gameJVMobile.put("visitor_team_name", gameJV3.getString("visitor_team_name"));
							if (gameJV3.getInt("visitor_score") > gameJVMobile.getInt("visitor_score"))
								gameJVMobile.put("visitor_score", gameJV3.getInt("visitor_score"));
							gameJVMobile.put("oldVisitorScore", gameJV3.getInt("oldVisitorScore"));
							if (gamesJV != null) {
								try {
									for (JSONObject gameJVOld : gamesJV) {
										if (gameJVMobile.getString("code").equals(gameJVOld.getString("code"))) {
											gameJVMobile.put("oldLocalScore", gameJVOld.getInt("oldLocalScore"));
											gameJVMobile.put("oldVisitorScore", gameJVOld.getInt("oldVisitorScore"));
											break;
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							gameJVMobile.put("jv3", gameJV3.getJSONObject("jv3"));
							editor.putString(gameJVMobile.getString("code"), gameJV3.getString("code"));
							break;
						}
					} // fin for games del JV a bajar con mobile
					// Commits after each JV3 game, so mappings written before a later failure are
					// already saved.
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when gamesJV is null or empty. Otherwise each mobile record takes seven fields
	 * from the gamesJV entry with the same code. JSONObject.get throws on a missing key, which
	 * silently ends the whole pass, and records already changed stay changed.
	 */
	public static void completeWithJVWeb(List<JSONObject> gamesJVMobileNew, List<JSONObject> gamesJV) {
		try {
			if (gamesJV != null && gamesJV.size() != 0) {
				for (JSONObject gameJVMobile : gamesJVMobileNew) {
					// Buscamos por id
					for (JSONObject gameJVOld : gamesJV) {
						if (gameJVMobile.getString("code").equals(gameJVOld.getString("code"))) {
							gameJVMobile.put("local_team_name", gameJVOld.get("local_team_name"));
							gameJVMobile.put("visitor_team_name", gameJVOld.get("visitor_team_name"));
							gameJVMobile.put("article_link", gameJVOld.get("article_link"));
							gameJVMobile.put("video_link", gameJVOld.get("video_link"));
							gameJVMobile.put("stats_link", gameJVOld.get("stats_link"));
							gameJVMobile.put("tv", gameJVOld.get("tv"));
							gameJVMobile.put("preview_link", gameJVOld.get("preview_link"));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lowercases the code and then tests the aliases from top to bottom, so the first rule that
	 * matches wins. A code that reaches the "bk" test and contains "bk", such as "xbk", maps to
	 * "bas". An unlisted code such as "ABC" comes back as "abc".
	 */
	private static String getTeamCodeMobile(String codigoJV3) {
		String codigoMobile = codigoJV3.toLowerCase();
		if (codigoMobile.equals("mba"))
			codigoMobile = "and";
		else if (codigoMobile.equals("tcz") || codigoMobile.equals("tza") || 
				codigoMobile.equals("cza") || codigoMobile.equals("zgz"))
			codigoMobile = "zza";
		else if (codigoMobile.equals("vlc") || codigoMobile.equals("vbc"))
			codigoMobile = "pam";
		else if (codigoMobile.equals("ucm"))
			codigoMobile = "mur";
		else if (codigoMobile.equals("cjb") || codigoMobile.equals("jov"))
			codigoMobile = "jov";
		else if (codigoMobile.equals("fue") || codigoMobile.equals("mkf"))
			codigoMobile = "fue";
		else if (codigoMobile.equals("dbb") || codigoMobile.equals("rbb"))
			codigoMobile = "blb";
		else if (codigoMobile.equals("icl") || codigoMobile.equals("bax"))
			codigoMobile = "man";
		else if (codigoMobile.equals("fcb"))
			codigoMobile = "bar";
		else if (codigoMobile.equals("rio") || codigoMobile.equals("rnm") || codigoMobile.equals("mob"))
			codigoMobile = "obr";
		else if (codigoMobile.equals("kba") || codigoMobile.equals("bkn") || codigoMobile.contains("bk"))
			codigoMobile = "bas";
		else if (codigoMobile.equals("mov"))
			codigoMobile = "est";
		else if (codigoMobile.equals("bep") || codigoMobile.equals("bet"))
			codigoMobile = "sev";
		else if (codigoMobile.equals("ibt"))
			codigoMobile = "can";
		else if (codigoMobile.equals("hgc"))
			codigoMobile = "cla";
		else if (codigoMobile.equals("rmb"))
			codigoMobile = "mad";
		else if (codigoMobile.equals("uni"))
			codigoMobile = "ron";
		else if (codigoMobile.equals("spb") || codigoMobile.equals("bur"))
			codigoMobile = "brg";
		else if (codigoMobile.equals("gbc"))
			codigoMobile = "gbc";
		else if (codigoMobile.equals("cbb") || codigoMobile.equals("ccb"))
			codigoMobile = "bre";
		return codigoMobile;
	}
}
