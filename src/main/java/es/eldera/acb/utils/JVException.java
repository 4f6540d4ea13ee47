/*
 * Checked exception carrying an integer error code, with or without a wrapped cause.
 */
package es.eldera.acb.utils;

public class JVException extends Exception{
	
	int errorCode;
	
	public JVException(int code, Throwable e){
		
		super(e);
		errorCode = code;
	}
	
	public JVException(int code)
	{
		errorCode = code;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
}
