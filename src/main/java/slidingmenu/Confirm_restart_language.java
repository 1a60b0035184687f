/*
 * Asks whether to restart after a language change. The restart button stores the chosen language
 * in "pref", broadcasts the logout action so Login closes, and relaunches Main with CLEAR_TOP;
 * cancel only closes this screen.
 */
package slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.fenrevex.Main;
import jp.fenrevex.R;

public class Confirm_restart_language extends Activity{
	public TextView restart_btn,cancel;
	public int language;
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.sliding_menu_language_change);
		
		Intent intent=getIntent();
		// The default passed is the field's own value, which is still 0 at this point, so a
		// missing extra stores 0.
		language=intent.getIntExtra("language",this.language);
		
		restart_btn=(TextView)findViewById(R.id.restart_btn);
		cancel=(TextView)findViewById(R.id.cancel);
		
		restart_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			restart_btn_onClick();
				
			}
		});
		
	cancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		cancel_onClick();
			
		}
	});
		
	}
	
	private void restart_btn_onClick(){
		
		SharedPreferences sp = getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putInt("language", language);
		// commit writes synchronously, so the new language is saved before Main is started below.
		editor.commit();
		

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.package.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);
		
		Intent reload = new Intent(getApplicationContext(), Main.class);
    	reload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(reload);
		Confirm_restart_language.this.finish();
	}
	
	private void cancel_onClick(){
		Confirm_restart_language.this.finish();
	}

}
