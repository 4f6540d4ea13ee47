/*
 * Integer message codes, ten distinct values from 0 to 9 split into general and mobile groups;
 * interface fields are implicitly public, static and final.
 */
package es.eldera.acb.utils;

public interface IMessageCodes {
	//GENERAL
	static final int UPDATE_TICKER = 0;
	static final int UPDATE_TICKER_DATA = 1;
	static final int PAGE_DATA_NOT_AVAILABLE = 2;	
	static final int PAGE_GAMES_NOT_AVAILABLE = 3;
	static final int DATA_INVALID_FORMAT = 4;	
	static final int UNEXPECTED_ERROR = 5;
	static final int PAGE_NOT_MODIFIED = 6;
	static final int DATA_NOT_MODIFIED = 7;
	//Mobile
	static final int UPDATE_TICKER_MOBILE = 8;	
	static final int UPDATE_TICKER_REFRESH = 9;
}
