package es.eldera.acb.euroleague;

import es.eldera.acb.euroleague.rss.EuroLiveFeed;
import es.eldera.acb.euroleague.rss.EuroLiveItem;
import es.eldera.acb.euroleague.rss.EuroLiveParser;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.JVException;

import java.io.ByteArrayInputStream;

/**
 * Clase con la información necesaria para obtener los resultados de LiveScore y 
 * presentarlos en la interface
 * 
 */
public class JVEuroFeeder implements IMessageCodes {
	
	//Dirección del feed de LiveScore
	public final static String JVEUROLEAGUE_FEEDER_URL = "http://www.euroleague.net/_plugins/modules/Euroleague.UI/LiveScore/LiveScoreProxy.aspx";	
	
	/**
	 * Método que obtiene los datos de la jornada del feed de LiveScore y los parsea devolviendo los partidos de la jornada para mostrarlos en la interface
	 * @return EuroLiveFeed Todos los partidos de la jornada
	 * @throws JVException si no se puede descargar o parsear la información
	 */
	public static EuroLiveFeed getDatosJornada() throws JVException{
		//Obtenemos los datos de la jornada
		String jsondata=null; 
		final long t = System.currentTimeMillis();
		try {
			HttpHelper httpData = new HttpHelper();
			// The rand timestamp makes every request URL different, so no cached copy of the feed
			// is returned.
			String urlBeta = JVEUROLEAGUE_FEEDER_URL + "?rand=" + t;
			jsondata = httpData.performGet(urlBeta);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Code 3 marks a download failure and 4 a parse failure.
			throw new JVException(PAGE_GAMES_NOT_AVAILABLE, ex);
		}
		
		//Parseamos los datos recibidos para obtener los partidos de la jornada
		EuroLiveFeed gameList = null;
		try {
			EuroLiveParser parser = new EuroLiveParser();
			// The text is turned into bytes using the platform default charset.
			gameList = parser.parse(new ByteArrayInputStream(jsondata.getBytes()));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JVException(DATA_INVALID_FORMAT, ex);
		}
		
		return gameList;
	}
	
	/**
	 * Counts ids starting with "euro" against all others and returns the larger group. The euro
	 * count is positive, the other count negative, and ties go to euro. For example, 3 and 5 give
	 * -5, and 4 and 4 give 4. The result is 0 when there are no games or the feed fails.
	 */
	public static int hayPartidosLive (){
		try {
			EuroLiveFeed gameList = getDatosJornada();
			int j_euro = 0, j_eurocup=0;
			for (EuroLiveItem item : gameList.getItems()) {
				if (item.getIdGame().startsWith("euro")) {
					j_euro++;
				} else {
					j_eurocup++;
				}
			}
			
			if (j_eurocup !=0 || j_euro !=0) {
				if (j_euro >= j_eurocup) {
					return j_euro;
				} else {
					return j_eurocup*-1;
				}
			}		
		} catch (JVException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
}
