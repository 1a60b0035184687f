/*
 * Shows the sliding-menu prefecture layout as a static screen, with no listeners, data loading or
 * state.
 */
package slidingmenu;

import android.app.Activity;
import android.os.Bundle;

import jp.fenrevex.R;

public class Prefecture extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// Layout
		setContentView(R.layout.sliding_menu_prefecture);
				
	}
	
}
