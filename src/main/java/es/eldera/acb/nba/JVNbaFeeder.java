/*
 * Fetches basketball games, news and standings over HTTP and parses the responses. The get methods
 * return the raw response text and wrap any failure in a JVException with
 * PAGE_GAMES_NOT_AVAILABLE. The parse methods take that text and wrap any failure in a JVException
 * with DATA_INVALID_FORMAT.
 */
package es.eldera.acb.nba;

import es.eldera.acb.nba.rss.StandingsFeed;
import es.eldera.acb.nba.rss.StandingsParser;
import es.eldera.acb.utils.DateUtils;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.JVException;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class JVNbaFeeder implements IMessageCodes {

	public static final String JV_BETA_FEEDER_URL = "http://api-app.espn.com/v1/sports/basketball/nba/events?disable=venues,api,notes,season";

	private static final String NBA_NEWS_URL = "http://api-app.espn.com/v1/sports/basketball/nba/news?disable=story,categories,audio,video,keywords,mobileStory,related&insider=no&limit=50";

	private static final String NBA_STANDINGS_URL = "http://feeds.espn.go.com/nba/widgets/s?c=standings&a=feed&group_id=";

	/**
	 * Obtiene los datos de la web y los devuelve en un String
	 * 
	 * @throws JVException
	 */
	public static String getDatosJornada(Calendar jornada) throws JVException {
		String feed;

		try {
			final HttpHelper httpHelper = new HttpHelper();

			// The calendar day is appended as the dates parameter, in the format that
			// DateUtils.formatDateFeed produces.
			String urlBeta = JV_BETA_FEEDER_URL + "&dates=" + DateUtils.formatDateFeed(jornada);

			feed = httpHelper.performGet(urlBeta);
		} catch (Exception ex) {
			throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
		}
		return feed;
	}

	public static JSONArray parseFeed(String rssFeed) throws JVException {

		JSONArray jArray = null;

		try {
			JSONObject jObject = new JSONObject(rssFeed);
			// Takes the events array of the first league of the first sport; a missing key or an
			// empty array throws and becomes DATA_INVALID_FORMAT.
			jArray = jObject.getJSONArray("sports").getJSONObject(0).getJSONArray("leagues").getJSONObject(0).getJSONArray("events");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}

		return jArray;
	}

	public static String getNoticias() throws JVException {
		String feed;

		try {
			final HttpHelper httpHelper = new HttpHelper();

			// Appending the current time in milliseconds gives each request a distinct URL.
			String urlNoticias = NBA_NEWS_URL + "&rand=" + System.currentTimeMillis();
			feed = httpHelper.performGet(urlNoticias);
		} catch (Exception ex) {
			throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
		}

		return feed;
	}

	public static String getStandings(boolean isWest) throws JVException {
		String feed;

		try {
			final HttpHelper httpHelper = new HttpHelper();

			// Group 6 is requested when isWest is true and group 5 otherwise, so a west call ends
			// in group_id=6&rand=<millis>.
			String urlStandings = NBA_STANDINGS_URL + ((isWest) ? 6 : 5) + "&rand=" + System.currentTimeMillis();
			feed = httpHelper.performGet(urlStandings);
			
		} catch (Exception ex) {
			throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
		}

		return feed;
	}
	
	
	public static StandingsFeed parseStandingsFeed(String rssFeed) throws JVException {

		StandingsFeed feed = null;

		try {
			final StandingsParser parser = new StandingsParser();
			// The text is encoded with the platform default charset before it is handed to the
			// parser.
			feed = parser.parse(new ByteArrayInputStream(rssFeed.getBytes()));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}

		return feed;
	}
}
