/*
 * Holds one photo entry: its index in the list, image URL, caption, the Bitmap once loaded, and a
 * loading flag.
 */
package es.eldera.acb.utils;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Foto implements Serializable {
	
    public String url;
    public String description;
    public Bitmap bitmap;
    public boolean loading = false;
    public int position;
    
    public Foto(int position, String url, String description){
    	this.url = url;
    	this.description = description;
    	this.position = position;
    }
    
    public Foto(){    	
    }
}
