package es.eldera.acb.euroleague;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import es.eldera.acb.utils.TabGroupActivity;

public class EuroTabGroupActivity extends TabGroupActivity {

	//Código de petición de los marcadores
	static final int RESULT_BOOKMARKS = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Arrancamos la primera actividad: Web
        startChildActivity("WebActivity", new Intent(this, WebActivity.class));
    }
	
	//Recibe el evento del botón atras para controlar el historial de navegación
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is not handled here but passed up to the enclosing activity.
			return getParent().onKeyDown(keyCode, event);
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Bookmark results requested through getParent() arrive here and go to the child registered as
	 * "WebActivity". That name must match the one given to startChildActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((WebActivity)getLocalActivityManager().getActivity("WebActivity")).onActivityResult(requestCode, resultCode, data);
	}
}
